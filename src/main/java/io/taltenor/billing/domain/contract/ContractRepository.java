/*
 * Stores contracts through the shared bean repository and adds three paged listings: by plan
 * (productName), by provider, and cancelled contracts of a plan within a time window. Each listing
 * builds a WHERE fragment and passes it with its parameters to page(). page() runs a page query
 * and a count query on that same fragment.
 */
package io.taltenor.billing.domain.contract;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ContractRepository extends CommonBeanRepository<Contract, UUID> {

    /**
     * Appended to a filter to drop inactive contracts; its leading AND needs a condition in front
     * of it.
     */
    private static final String ACTIVE_ONLY = " AND active = TRUE";

    private final NamedParameterJdbcTemplate namedJdbc;
    private final RowMapper<Contract> rowMapper;

    public ContractRepository(@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
        super(dataSource, OrmMetadata.fromConstructor(Contract.class), BeanConstructorRowMapper.from(Contract.class));
        this.namedJdbc = new NamedParameterJdbcTemplate(dataSource);
        this.rowMapper = BeanConstructorRowMapper.from(Contract.class);
    }

    /**
     * planId is compared against the productName column.
     */
    public Page<Contract> listByPlan(String planId, boolean includeCancelled, Pageable pageable) {
        return page("productName = :planId" + (includeCancelled ? "" : ACTIVE_ONLY),
                new MapSqlParameterSource("planId", planId), pageable);
    }

    /**
     * provider is bound as a String, so it must equal the stored value exactly.
     */
    public Page<Contract> listByProvider(String provider, boolean includeCancelled, Pageable pageable) {
        return page("provider = :provider" + (includeCancelled ? "" : ACTIVE_ONLY),
                new MapSqlParameterSource("provider", provider), pageable);
    }

    // A contract is cancelled when it is deactivated; its updatedAt is then the time of cancellation.
    public Page<Contract> listCancelledByPlan(String planId, Long fromTimeEpochMs, Long toTimeEpochMs, Pageable pageable) {
        // Both bounds must be non-null, because unboxing a null Long throws. BETWEEN includes both
        // ends, so 0 to 86400000 covers the first day after the epoch, including its last
        // millisecond.
        return page("productName = :planId AND active = FALSE AND updatedAt BETWEEN :fromTime AND :toTime",
                new MapSqlParameterSource("planId", planId)
                        .addValue("fromTime", Timestamp.from(Instant.ofEpochMilli(fromTimeEpochMs)))
                        .addValue("toTime", Timestamp.from(Instant.ofEpochMilli(toTimeEpochMs))),
                pageable);
    }

    /**
     * Adds limit and offset to the caller's parameter source, which changes that source. The count
     * reuses the same fragment, so the total is all filtered rows rather than just the page, and a
     * null count gives 0.
     */
    private Page<Contract> page(String where, MapSqlParameterSource params, Pageable pageable) {
        params.addValue("limit", pageable.getPageSize()).addValue("offset", pageable.getOffset());
        List<Contract> contracts = namedJdbc.query(
                "SELECT * FROM Contract WHERE " + where + " ORDER BY createdAt, id LIMIT :limit OFFSET :offset",
                params, rowMapper);
        Long total = namedJdbc.queryForObject("SELECT COUNT(*) FROM Contract WHERE " + where, params, Long.class);
        return new PageImpl<>(contracts, pageable, total != null ? total : 0L);
    }
}
