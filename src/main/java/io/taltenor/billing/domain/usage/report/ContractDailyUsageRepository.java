/*
 * Builds one row of usage totals per contract for a given posting-date range and returns those
 * rows as ContractUsageSummary objects. A single SQL statement joins active contracts of one fixed
 * provider to their DailyUsage rows. It turns each metered item into its own column and groups the
 * result by contract, account and product. A nested row mapper then converts each result row into
 * a summary object.
 */
package io.taltenor.billing.domain.usage.report;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ContractDailyUsageRepository {

    /**
     * Each CASE has no ELSE, so rows for other items yield NULL, which SUM and AVG skip. For
     * example, network quantities 2 and 4 give avgNetwork 3, while a contract with no network rows
     * gets NULL. BETWEEN includes both ends of the range.
     */
    private static final String USAGE_SUMMARY_QUERY = """
        SELECT
            BIN_TO_UUID(c.id)        AS contractId,
            BIN_TO_UUID(c.accountId) AS accountId,
            c.productId,
            SUM(CASE WHEN du.meteredItem = 'dataGb'        THEN du.meteredQuantity END) AS totalData,
            AVG(CASE WHEN du.meteredItem = 'privateGateway' THEN du.meteredQuantity END) AS avgPrivateGateway,
            AVG(CASE WHEN du.meteredItem = 'endpoint'       THEN du.meteredQuantity END) AS avgEndpoint,
            AVG(CASE WHEN du.meteredItem = 'network'        THEN du.meteredQuantity END) AS avgNetwork
        FROM Contract c
        INNER JOIN DailyUsage du
            ON c.id          = du.contractId
           AND c.accountId   = du.rootAccountId
           AND c.status      = 'ACTIVE_SUBSCRIPTION'
           AND c.provider    = 'SUITEBILLING'
           AND du.postingDate BETWEEN :startDate AND :endDate
        GROUP BY BIN_TO_UUID(c.id), BIN_TO_UUID(c.accountId), c.productId
        """;

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public ContractDailyUsageRepository(@Qualifier("dataSource") DataSource dataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * Both bounds are inclusive. A null Instant throws in Timestamp.from before any query runs.
     */
    public List<ContractUsageSummary> findUsageSummary(Instant startDate, Instant endDate) {
        MapSqlParameterSource params = new MapSqlParameterSource()
            .addValue("startDate", Timestamp.from(startDate))
            .addValue("endDate", Timestamp.from(endDate));

        return jdbcTemplate.query(USAGE_SUMMARY_QUERY, params, new ContractUsageSummaryMapper());
    }

    private static class ContractUsageSummaryMapper implements RowMapper<ContractUsageSummary> {
        @Override
        public ContractUsageSummary mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Reading with getObject(..., Double.class) keeps a SQL NULL as null instead of 0.
            // UUID.fromString parses the hyphenated text that BIN_TO_UUID produces.
            return new ContractUsageSummary(
                UUID.fromString(rs.getString("contractId")),
                UUID.fromString(rs.getString("accountId")),
                rs.getString("productId"),
                rs.getObject("totalData", Double.class),
                rs.getObject("avgPrivateGateway", Double.class),
                rs.getObject("avgEndpoint", Double.class),
                rs.getObject("avgNetwork", Double.class));
        }
    }
}
