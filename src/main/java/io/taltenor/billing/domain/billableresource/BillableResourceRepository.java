/*
 * Stores billable resources with no queries of its own. All access comes from the shared bean
 * repository, set up with metadata and a row mapper that are both derived from the
 * BillableResource constructor.
 */
package io.taltenor.billing.domain.billableresource;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;

import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class BillableResourceRepository extends CommonBeanRepository<BillableResource, UUID> {

    public BillableResourceRepository(@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
        super(dataSource,
                OrmMetadata.fromConstructor(BillableResource.class),
                BeanConstructorRowMapper.from(BillableResource.class));
    }
}
