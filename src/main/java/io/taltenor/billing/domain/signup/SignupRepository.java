/*
 * JDBC repository for Signup rows, with all create and find behaviour inherited from
 * CommonBeanRepository.
 */
package io.taltenor.billing.domain.signup;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;

import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class SignupRepository extends CommonBeanRepository<Signup, UUID> {

    /**
     * The bean named dataSource is chosen explicitly, and a ReflectiveOperationException from
     * reading Signup's constructor fails the creation of this bean.
     */
    public SignupRepository(@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
        super(dataSource,
                OrmMetadata.fromConstructor(Signup.class),
                BeanConstructorRowMapper.from(Signup.class));
    }
}
