/*
 * Turns a map of tier start quantities, given as text, into a SubscriptionEntitlementPlan. The
 * keys are sorted numerically, each becomes a tier that runs up to one below the next start, and
 * the plan's line item fields are copied from the arguments.
 */
package io.taltenor.billing.domain.subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubscrptionPricePlanMapper {
    public static SubscriptionEntitlementPlan getPricePlan(String planName, Map<String, Double> tiersMap, String planType, String pricePlanType) {
        // Parsing before sorting orders keys as numbers, so "10" comes after "2". Example:
        // {"1":5.0,"11":4.0} gives a tier for 1-10 at 5.0 and an open tier from 11 at 4.0. An
        // empty map yields an empty tier list.
        List<Integer> sortedKeys = tiersMap.keySet().stream()
                .map(Integer::parseInt)
                .sorted()
                .toList();

        List<SubscriptionPricingTier> tiers = new ArrayList<>();
        for (int i = 0; i < sortedKeys.size(); i++) {
            int min = sortedKeys.get(i);
            // Each tier ends just below the next tier's minimum; the last tier is open-ended
            Integer max = (i + 1 < sortedKeys.size()) ? sortedKeys.get(i + 1) - 1 : null;
            // The lookup uses the int written back as text, so it matches only keys in plain form
            // without leading zeros or a sign.
            double price = tiersMap.get(String.valueOf(min));

            SubscriptionPricingTier pricingTier = new SubscriptionPricingTier();
            pricingTier.setPrice(price);
            pricingTier.setMinQuantity(min + "");
            pricingTier.setMaxQuantity(max);
            tiers.add(pricingTier);
        }


        SubscriptionEntitlementPlan subscriptionEntitlementPlan = new SubscriptionEntitlementPlan();
        subscriptionEntitlementPlan.setTiers(tiers);
        subscriptionEntitlementPlan.setSubscriptionLineItem(planName);
        subscriptionEntitlementPlan.setSubscriptionLineItemType(planType);
        subscriptionEntitlementPlan.setPricePlanType(pricePlanType);
        return subscriptionEntitlementPlan;
    }
}
