/*
 * Spring repository keyed by UUID for DailyUsage, with ORM metadata and row mapping both read from
 * the DailyUsage constructor.
 */
package io.taltenor.billing.domain.usage.tracking;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;

import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class DailyUsageRepository extends CommonBeanRepository<DailyUsage, UUID> {

    /**
     * Reflection errors from reading that constructor propagate, so Spring fails to create this
     * bean.
     */
    public DailyUsageRepository (@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
        super (dataSource, 
                OrmMetadata.fromConstructor(DailyUsage.class), 
                BeanConstructorRowMapper.from(DailyUsage.class));
    }

}
