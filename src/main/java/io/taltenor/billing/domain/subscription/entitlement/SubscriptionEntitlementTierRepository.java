/*
 * Gives the shared bean repository access to entitlement tier rows, mapping each row to a
 * SubscriptionEntitlementTier and adding a lookup of all tiers under one plan.
 */
package io.taltenor.billing.domain.subscription.entitlement;

import io.taltenor.billing.util.DataUtils;
import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class SubscriptionEntitlementTierRepository extends CommonBeanRepository<SubscriptionEntitlementTier, UUID> {

    /**
     * The ORM metadata is derived from the tier class constructor, and a
     * ReflectiveOperationException from that step propagates out and fails bean creation.
     */
    public SubscriptionEntitlementTierRepository(@Qualifier("dataSource") final DataSource dataSource) throws ReflectiveOperationException {
        super(
                dataSource,
                OrmMetadata.fromConstructor(SubscriptionEntitlementTier.class),
                new SubscriptionEntitlementPlanTierMapper()
        );
    }

    /**
     * Returns tiers of every type for the plan; tiers carry no deletedAt, so they stay readable
     * after their plan is soft-deleted.
     */
    public Set<SubscriptionEntitlementTier> findByPlanId(final UUID entitlementPlanId) {
        return find(FlatWhere.column("entitlementPlanId", entitlementPlanId));
    }

    /**
     * Both ids are stored as bytes and converted with binToUuid, and a null createdAt would make
     * toInstant throw.
     */
    static class SubscriptionEntitlementPlanTierMapper implements RowMapper<SubscriptionEntitlementTier>, DataUtils {
        @Override
        public SubscriptionEntitlementTier mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            final BigDecimal maxQty = rs.getBigDecimal("maxQuantity");
            return new SubscriptionEntitlementTier(
                    binToUuid(rs.getBytes("id")),
                    binToUuid(rs.getBytes("entitlementPlanId")),
                    rs.getString("tierType"),
                    rs.getBigDecimal("minQuantity"),
                    rs.wasNull() ? null : maxQty,
                    rs.getBigDecimal("price"),
                    rs.getTimestamp("createdAt").toInstant()
            );
        }
    }
}
