/*
 * Replaces the stored entitlement plans for one key with the plans fetched from
 * EnterpriseSubscriptionService. A save first soft-deletes every active plan under that key. It
 * then inserts each fetched plan under a new UUID, and each of that plan's pricing tiers under the
 * same UUID, classing each tier by its price. Failures are logged and swallowed, so callers never
 * see an exception from a save.
 */
package io.taltenor.billing.domain.subscription.entitlement;

import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SubscriptionEntitlementPlan;
import io.taltenor.billing.domain.subscription.SubscriptionPricingTier;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class SubscriptionEntitlementService {

    private static final String ENTITLEMENT = "ENTITLEMENT";
    private static final String OVERAGE = "OVERAGE";

    private final EnterpriseSubscriptionService enterpriseSubscriptionService;
    private final SubscriptionEntitlementRepository planRepository;
    private final SubscriptionEntitlementTierRepository tierRepository;

    public SubscriptionEntitlementService(
            final EnterpriseSubscriptionService enterpriseSubscriptionService,
            final SubscriptionEntitlementRepository planRepository,
            final SubscriptionEntitlementTierRepository tierRepository) {
        this.enterpriseSubscriptionService = enterpriseSubscriptionService;
        this.planRepository = planRepository;
        this.tierRepository = tierRepository;
    }

    /**
     * The subscriptionId is stored as the plans' productId, and the same value is used to find the
     * rows to soft-delete.
     */
    public void saveEntitlementPlan(final String subscriptionId) {
        try {
            final List<SubscriptionEntitlementPlan> plans =
                    enterpriseSubscriptionService.getSubscriptionEntitlementPlan(subscriptionId);
            // Returning before the delete keeps the existing active plans when the fetch yields
            // nothing.
            if (CollectionUtils.isEmpty(plans)) {
                log.warn("No entitlement plans returned from NetSuite for subscriptionId: {}", subscriptionId);
                return;
            }
            // Deleting before inserting means the only active rows afterwards are the new ones; in
            // the reverse order the fresh plans would be stamped as deleted too.
            softDeleteExisting(subscriptionId);
            plans.forEach(plan -> savePlan(subscriptionId, plan));
            log.info("Saved {} entitlement plan(s) for subscriptionId: {}", plans.size(), subscriptionId);
        } catch (final Exception e) {
            log.error("Failed to save entitlement plan for subscriptionId: {}", subscriptionId, e);
        }
    }

    private void softDeleteExisting(final String productId) {
        final Set<SubscriptionEntitlement> existing = planRepository.findActiveByProductId(productId);
        // Each plan gets its own Instant.now(), so the deletedAt stamps can differ slightly across
        // rows.
        existing.forEach(plan -> planRepository.updateOne(plan, "deletedAt", Instant.now()));
    }

    private void savePlan(final String productId, final SubscriptionEntitlementPlan plan) {
        // The id is generated here rather than by the database, so the tier rows can reference it
        // right away.
        final UUID planId = UUID.randomUUID();
        planRepository.create(
                "id", planId,
                "productId", productId,
                "subscriptionLineItem", plan.getSubscriptionLineItem(),
                "subscriptionLineItemType", plan.getSubscriptionLineItemType(),
                "pricePlanType", plan.getPricePlanType()
        );
        if (!CollectionUtils.isEmpty(plan.getTiers())) {
            plan.getTiers().forEach(tier -> saveTier(planId, tier));
        }
    }

    private void saveTier(final UUID planId, final SubscriptionPricingTier tier) {
        // A price of exactly 0.0 marks the included allowance, so a price of 0.0 gives ENTITLEMENT
        // and a price of 2.5 gives OVERAGE.
        final String tierType = tier.getPrice() == 0.0 ? ENTITLEMENT : OVERAGE;
        // intValue drops any fractional part, while a null maximum stays null, which the overage
        // query reads as an open upper bound.
        final BigDecimal maxQty = tier.getMaxQuantity() != null
                ? BigDecimal.valueOf(tier.getMaxQuantity().intValue())
                : null;
        tierRepository.create(
                "id", UUID.randomUUID(),
                "entitlementPlanId", planId,
                "tierType", tierType,
                "minQuantity", new BigDecimal(tier.getMinQuantity()),
                "maxQuantity", maxQty,
                "price", BigDecimal.valueOf(tier.getPrice())
        );
    }
}
