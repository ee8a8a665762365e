/*
 * Spring JDBC repository for OverageReport rows keyed by UUID, built on the "dataSource" bean.
 * Column metadata comes from OverageReport's constructor, and rows are read back through a custom
 * mapper.
 */
package io.taltenor.billing.domain.overage;

import io.taltenor.billing.util.DataUtils;
import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class OverageReportRepository extends CommonBeanRepository<OverageReport, UUID> {

    public OverageReportRepository(@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
        super(dataSource, OrmMetadata.fromConstructor(OverageReport.class), new OverageReportMapper());
    }

    /**
     * Binary id columns are converted with binToUuid. The data blob is copied whole into a byte
     * array, with positions starting at 1. A null deletedAt becomes a null Instant. createdAt and
     * updatedAt are converted directly, so they must be present.
     */
    static class OverageReportMapper implements RowMapper<OverageReport>, DataUtils {

        @Override
        public OverageReport mapRow(ResultSet rs, int rowNum) throws SQLException {
            final Blob data = rs.getBlob("data");
            final Timestamp deletedAt = rs.getTimestamp("deletedAt");
            return new OverageReport(binToUuid(rs.getBytes("id")),
                    binToUuid(rs.getBytes("contractId")),
                    data.getBytes(1L, (int) data.length()),
                    rs.getString("billingPeriod"),
                    rs.getTimestamp("createdAt").toInstant(),
                    rs.getTimestamp("updatedAt").toInstant(),
                    deletedAt != null ? deletedAt.toInstant() : null);
        }
    }
}
