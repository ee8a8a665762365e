/*
 * Spring repository that stores MeteredOverageJournal rows through the shared bean repository base
 * on the "dataSource" bean. Column metadata and row mapping both come from the journal class's
 * constructor by reflection, which is why construction can throw ReflectiveOperationException.
 */
package io.taltenor.billing.domain.overage;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;

import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class MeteredOverageJournalRepository extends CommonBeanRepository<MeteredOverageJournal, UUID> {

    public MeteredOverageJournalRepository(@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
        super(dataSource,
                OrmMetadata.fromConstructor(MeteredOverageJournal.class),
                BeanConstructorRowMapper.from(MeteredOverageJournal.class));
    }

}
