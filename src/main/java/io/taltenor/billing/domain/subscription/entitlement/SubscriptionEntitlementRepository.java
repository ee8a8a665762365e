/*
 * Reads and writes subscription entitlement plan rows through the shared bean repository. It also
 * runs two hand-written SQL queries over plans joined to their tiers, using a separate
 * named-parameter template on the same data source. Plan lookups filter on productId, and the
 * active lookups also require deletedAt to be null, which is how superseded plans are hidden. The
 * overage check compares one usage figure against a line item's entitlement tier and picks the
 * overage tier whose quantity band covers that usage.
 */
package io.taltenor.billing.domain.subscription.entitlement;

import io.taltenor.billing.util.DataUtils;
import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SubscriptionEntitlementRepository extends CommonBeanRepository<SubscriptionEntitlement, UUID> {

    /**
     * Each name serves as a column, a named SQL parameter and a result label, so renaming one
     * changes all of those uses.
     */
    private static final String PRODUCTID = "productId";
    private static final String SUBSCRIPTIONLINEITEM = "subscriptionLineItem";
    private static final String USAGEQUANTITY = "usageQuantity";
    private static final String PRICEPLANTYPE = "pricePlanType";

    /**
     * Returns every tier of every active plan for a product, with the plan's line item name and
     * type copied onto each tier row. Rows are ordered by line item type descending, then by line
     * item name, then by minQuantity ascending, so each line item's tiers come out from the lowest
     * band upward.
     */
    private static final String ALL_TIERS_QUERY = """
            SELECT
                sep.subscriptionLineItem       AS lineItemName,
                sep.subscriptionLineItemType   AS lineItemType,
                sept.tierType,
                sept.minQuantity,
                sept.maxQuantity,
                sept.price
            FROM SubscriptionEntitlement sep
            JOIN SubscriptionEntitlementTier sept ON sept.entitlementPlanId = sep.id
            WHERE sep.productId = :productId
              AND sep.deletedAt IS NULL
            ORDER BY sep.subscriptionLineItemType DESC, sep.subscriptionLineItem, sept.minQuantity
            """;

    /**
     * Yields one row per ENTITLEMENT tier of the matching active plan, and a plan with no
     * ENTITLEMENT tier yields nothing because that join is inner. The OVERAGE tier is left-joined
     * only when its band contains the usage, where a NULL maxQuantity means no upper bound, so
     * tierMin, tierMax and pricePerUnit come back NULL when no band matches. For example, an
     * entitlement maxQuantity of 100 with usage 150 gives overageQuantity 50 and hasOverage 1.
     * Usage 80 gives 0 and 0, since GREATEST keeps the overage from going negative.
     */
    private static final String OVERAGE_CHECK_QUERY = """
            SELECT
                sep.subscriptionLineItem,
                sep.pricePlanType,
                set1.maxQuantity                                              AS entitlementQuantity,
                :usageQuantity                                                AS usageQuantity,
                GREATEST(0, :usageQuantity - set1.maxQuantity)               AS overageQuantity,
                ot.minQuantity                                                AS tierMin,
                ot.maxQuantity                                                AS tierMax,
                ot.price                                                      AS pricePerUnit,
                CASE WHEN :usageQuantity > set1.maxQuantity THEN 1 ELSE 0 END AS hasOverage
            FROM SubscriptionEntitlement sep
            JOIN SubscriptionEntitlementTier set1
                ON set1.entitlementPlanId = sep.id
                AND set1.tierType = 'ENTITLEMENT'
            LEFT JOIN SubscriptionEntitlementTier ot
                ON ot.entitlementPlanId = sep.id
                AND ot.tierType = 'OVERAGE'
                AND ot.minQuantity <= :usageQuantity
                AND (ot.maxQuantity IS NULL OR ot.maxQuantity >= :usageQuantity)
            WHERE sep.subscriptionLineItem = :subscriptionLineItem
              AND sep.productId = :productId
              AND sep.deletedAt IS NULL
            """;

    /**
     * Used only for the two raw queries; the inherited find, create and update calls go through
     * the parent class.
     */
    private final NamedParameterJdbcTemplate namedJdbcTemplate;

    public SubscriptionEntitlementRepository(@Qualifier("dataSource") final DataSource dataSource) throws ReflectiveOperationException {
        super(
                dataSource,
                OrmMetadata.fromConstructor(SubscriptionEntitlement.class),
                new SubscriptionEntitlementPlanMapper()
        );
        this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * Only plans whose deletedAt is null, that is, plans not yet superseded by a later save.
     */
    public Set<SubscriptionEntitlement> findActiveByProductId(final String productId) {
        return find(FlatWhere.all(PRODUCTID, productId, "deletedAt", Operators.isNull()));
    }

    /**
     * Includes soft-deleted plans, so the result can hold several generations of plans for one
     * product.
     */
    public Set<SubscriptionEntitlement> findByProductId(final String productId) {
        return find(FlatWhere.column(PRODUCTID, productId));
    }

    public List<SubscriptionPriceTier> getAllTiersForProduct(final String productId) {
        final MapSqlParameterSource params = new MapSqlParameterSource().addValue(PRODUCTID, productId);
        return this.namedJdbcTemplate.query(ALL_TIERS_QUERY, params, (rs, rowNum) -> new SubscriptionPriceTier(
                rs.getString("lineItemName"),
                rs.getString("lineItemType"),
                rs.getString("tierType"),
                rs.getBigDecimal("minQuantity"),
                rs.getBigDecimal("maxQuantity"),
                rs.getBigDecimal("price")
        ));
    }

    /**
     * Returns empty when no active plan has this line item for the product, or when that plan has
     * no ENTITLEMENT tier. If the query yields several rows, only the first is kept, and with no
     * ORDER BY in the query the database decides which row that is.
     */
    public Optional<OverageCheckResult> checkOverage(final String productId,
                                                     final String subscriptionLineItem,
                                                     final BigDecimal usageQuantity) {
        final MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue(PRODUCTID, productId)
                .addValue(SUBSCRIPTIONLINEITEM, subscriptionLineItem)
                .addValue(USAGEQUANTITY, usageQuantity);
        return this.namedJdbcTemplate.query(OVERAGE_CHECK_QUERY, params, new OverageCheckResultMapper())
                .stream().findFirst();
    }

    /**
     * Maps one overage-check row by its SQL aliases; hasOverage arrives as the integer 1 or 0 and
     * becomes a boolean.
     */
    static class OverageCheckResultMapper implements RowMapper<OverageCheckResult> {
        @Override
        public OverageCheckResult mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            final BigDecimal tierMax = rs.getBigDecimal("tierMax");
            final BigDecimal pricePerUnit = rs.getBigDecimal("pricePerUnit");
            return new OverageCheckResult(
                    rs.getString(SUBSCRIPTIONLINEITEM),
                    rs.getString(PRICEPLANTYPE),
                    rs.getBigDecimal("entitlementQuantity"),
                    rs.getBigDecimal(USAGEQUANTITY),
                    rs.getBigDecimal("overageQuantity"),
                    rs.getBigDecimal("tierMin"),
                    rs.wasNull() ? null : tierMax,
                    rs.wasNull() ? null : pricePerUnit,
                    rs.getInt("hasOverage") == 1
            );
        }
    }

    /**
     * Builds a plan from a row whose id is stored as bytes and converted with binToUuid. createdAt
     * and updatedAt must be non-null, or toInstant throws a NullPointerException; a null deletedAt
     * stays null and marks the plan active.
     */
    static class SubscriptionEntitlementPlanMapper implements RowMapper<SubscriptionEntitlement>, DataUtils {
        @Override
        public SubscriptionEntitlement mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            final Timestamp deletedAt = rs.getTimestamp("deletedAt");
            return new SubscriptionEntitlement(
                    binToUuid(rs.getBytes("id")),
                    rs.getString(PRODUCTID),
                    rs.getString(SUBSCRIPTIONLINEITEM),
                    rs.getString("subscriptionLineItemType"),
                    rs.getString(PRICEPLANTYPE),
                    rs.getTimestamp("createdAt").toInstant(),
                    rs.getTimestamp("updatedAt").toInstant(),
                    deletedAt != null ? deletedAt.toInstant() : null
            );
        }
    }
}
