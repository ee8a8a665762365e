/*
 * Repository for DailyUsageResourceDetail rows keyed by UUID; all query and mapping behaviour
 * comes from CommonBeanRepository.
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
public class DailyUsageResourceDetailRepository extends CommonBeanRepository<DailyUsageResourceDetail, UUID> {

    /**
     * Both the column metadata and the row mapper are derived from the entity's constructor, so
     * changing that constructor changes the mapping. Reflection failures surface as
     * ReflectiveOperationException when the bean is created.
     */
    public DailyUsageResourceDetailRepository(@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
        super(dataSource,
                OrmMetadata.fromConstructor(DailyUsageResourceDetail.class),
                BeanConstructorRowMapper.from(DailyUsageResourceDetail.class));
    }

}
