/*
 * Reads and writes usage-report rows in the UsageReport table through hand-written SQL on a
 * NamedParameterJdbcTemplate, while the CommonBeanRepository superclass gets the same data source,
 * ORM metadata and the nested mapper. Both writes share buildParams, which stores UUIDs via
 * uuidToBin. Date listings return lightweight ReportDateRow tuples, and full reads go through
 * UsageReportMapper, which converts UUID columns back with binToUuid.
 */
package io.taltenor.billing.domain.usage.report;

import io.taltenor.billing.util.DataUtils;
import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class UsageReportRepository extends CommonBeanRepository<UsageReport, UUID> implements DataUtils {

    /**
     * Product id left out of both available-date queries; findLatestSuccess does not filter it.
     */
    private static final String TRIAL_SUBSCRIPTION_ID = "NetfoundyTrialPlan";
    private final NamedParameterJdbcTemplate namedJdbc;

    /**
     * ORM metadata is read from UsageReport's constructor, which can throw
     * ReflectiveOperationException.
     */
    public UsageReportRepository(@Qualifier("dataSource") DataSource dataSource)
            throws ReflectiveOperationException {
        super(dataSource, OrmMetadata.fromConstructor(UsageReport.class), new UsageReportMapper());
        this.namedJdbc = new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * On a duplicate key, MySQL's ON DUPLICATE KEY UPDATE keeps the stored id, owner and period
     * columns and overwrites only status, failureReason, the storage fields, fileName and
     * createdAt with the new values. A repeated success for the same key therefore replaces the
     * earlier storage pointer.
     */
    public void upsert(UsageReport r) {
        String sql = """
            INSERT INTO UsageReport (id, accountId, contractId, productId, reportYear, reportMonth,
                status, failureReason, storageReference, storageLocation, storageProvider, fileName, createdAt)
            VALUES (:id, :accountId, :contractId, :productId, :reportYear, :reportMonth,
                :status, :failureReason, :storageReference, :storageLocation, :storageProvider, :fileName, :createdAt)
            ON DUPLICATE KEY UPDATE
                status           = VALUES(status),
                failureReason    = VALUES(failureReason),
                storageReference = VALUES(storageReference),
                storageLocation  = VALUES(storageLocation),
                storageProvider  = VALUES(storageProvider),
                fileName         = VALUES(fileName),
                createdAt        = VALUES(createdAt)
            """;
        namedJdbc.update(sql, buildParams(r));
    }

    /**
     * INSERT IGNORE writes nothing when the row collides with an existing key, so a failure record
     * never overwrites a stored row such as an earlier success.
     */
    public void saveFailure(UsageReport r) {
        String sql = """
            INSERT IGNORE INTO UsageReport (id, accountId, contractId, productId, reportYear, reportMonth,
                status, failureReason, storageReference, storageLocation, storageProvider, fileName, createdAt)
            VALUES (:id, :accountId, :contractId, :productId, :reportYear, :reportMonth,
                :status, :failureReason, :storageReference, :storageLocation, :storageProvider, :fileName, :createdAt)
            """;
        namedJdbc.update(sql, buildParams(r));
    }

    /**
     * A null createdAt is replaced by the current time, so both writes always store a timestamp.
     */
    private MapSqlParameterSource buildParams(UsageReport r) {
        return new MapSqlParameterSource()
            .addValue("id", uuidToBin(r.getId()))
            .addValue("accountId", uuidToBin(r.getAccountId()))
            .addValue("contractId", uuidToBin(r.getContractId()))
            .addValue("productId", r.getProductId())
            .addValue("reportYear", r.getReportYear())
            .addValue("reportMonth", r.getReportMonth())
            .addValue("status", r.getStatus())
            .addValue("failureReason", r.getFailureReason())
            .addValue("storageReference", r.getStorageReference())
            .addValue("storageLocation", r.getStorageLocation())
            .addValue("storageProvider", r.getStorageProvider())
            .addValue("fileName", r.getFileName())
            .addValue("createdAt", r.getCreatedAt() != null ? Timestamp.from(r.getCreatedAt()) : Timestamp.from(Instant.now()));
    }

    /**
     * DISTINCT collapses repeated successes for one period into a single row, and rows come back
     * newest period first. The productId column fills ReportDateRow's subscriptionId. Passing the
     * trial id returns an empty list, because both conditions cannot hold.
     */
    public List<ReportDateRow> findAvailableReportDates(String subscriptionId) {
        String sql = """
            SELECT DISTINCT accountId, productId, reportYear, reportMonth
            FROM UsageReport
            WHERE status = 'SUCCESS'
              AND productId = :productId
              AND productId != :trialSubscriptionId
            ORDER BY reportYear DESC, reportMonth DESC
            """;
        MapSqlParameterSource params = new MapSqlParameterSource()
            .addValue("productId", subscriptionId)
            .addValue("trialSubscriptionId", TRIAL_SUBSCRIPTION_ID);
        return namedJdbc.query(sql, params, (rs, rowNum) ->
            new ReportDateRow(
                binToUuid(rs.getBytes("accountId")),
                rs.getString("productId"),
                rs.getInt("reportYear"),
                rs.getInt("reportMonth")
            )
        );
    }

    /**
     * A reportYear of 2024 and reportMonth of 3 compute to 202403, so a window of 202401 to 202403
     * keeps January through March inclusive; a fromPeriod above toPeriod matches nothing. Ordering
     * by product first keeps each product's dates adjacent for the service's grouping.
     */
    public List<ReportDateRow> findAvailableReportDatesByAccount(UUID accountId, int fromPeriod, int toPeriod) {
        String sql = """
            SELECT DISTINCT accountId, productId, reportYear, reportMonth
            FROM UsageReport
            WHERE status = 'SUCCESS'
              AND accountId = :accountId
              AND productId != :trialSubscriptionId
              AND (reportYear * 100 + reportMonth) BETWEEN :fromPeriod AND :toPeriod
            ORDER BY productId, reportYear DESC, reportMonth DESC
            """;
        MapSqlParameterSource params = new MapSqlParameterSource()
            .addValue("accountId", uuidToBin(accountId))
            .addValue("trialSubscriptionId", TRIAL_SUBSCRIPTION_ID)
            .addValue("fromPeriod", fromPeriod)
            .addValue("toPeriod", toPeriod);
        return namedJdbc.query(sql, params, (rs, rowNum) ->
            new ReportDateRow(
                binToUuid(rs.getBytes("accountId")),
                rs.getString("productId"),
                rs.getInt("reportYear"),
                rs.getInt("reportMonth")
            )
        );
    }

    /**
     * Looks up by product and period only, not by account. When several uploads succeeded for the
     * same period, the row with the newest createdAt wins.
     */
    public Optional<UsageReport> findLatestSuccess(String productId, int reportYear, int reportMonth) {
        String sql = """
            SELECT * FROM UsageReport
            WHERE productId = :productId
              AND reportYear = :reportYear
              AND reportMonth = :reportMonth
              AND status = 'SUCCESS'
            ORDER BY createdAt DESC
            LIMIT 1
            """;
        MapSqlParameterSource params = new MapSqlParameterSource()
            .addValue("productId", productId)
            .addValue("reportYear", reportYear)
            .addValue("reportMonth", reportMonth);
        // The query already limits to one row, so findFirst yields that row or an empty Optional.
        return namedJdbc.query(sql, params, new UsageReportMapper()).stream().findFirst();
    }

    /**
     * Builds a full UsageReport from a SELECT * row; a null createdAt stays null here instead of
     * defaulting.
     */
    static class UsageReportMapper implements RowMapper<UsageReport>, DataUtils {
        @Override
        public UsageReport mapRow(ResultSet rs, int rowNum) throws SQLException {
            Timestamp createdAt = rs.getTimestamp("createdAt");
            return new UsageReport(
                binToUuid(rs.getBytes("id")),
                binToUuid(rs.getBytes("accountId")),
                binToUuid(rs.getBytes("contractId")),
                rs.getString("productId"),
                rs.getInt("reportYear"),
                rs.getInt("reportMonth"),
                rs.getString("status"),
                rs.getString("failureReason"),
                rs.getString("storageReference"),
                rs.getString("storageLocation"),
                rs.getString("storageProvider"),
                rs.getString("fileName"),
                createdAt != null ? createdAt.toInstant() : null
            );
        }
    }
}
