package io.taltenor.billing.domain.subscription;

import io.taltenor.billing.config.ChargebeePlan;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 *   A subscription plan as it is priced in Chargebee: the base plan prices and the prices of the items entitled to the plan.
 *   Prices are keyed by currency and billing frequency, e.g. "USD_MONTHLY".
 */
@Value
@Builder
public class SubscriptionConfig {

    /** plan id, the Chargebee item id of the plan */
    String id;

    ChargebeePlan.PlanType type;

    /** base plan item prices keyed by CURRENCY_FREQUENCY */
    Map<String, PriceConfig> basePrice;

    /** entitled items keyed by Chargebee item id */
    Map<String, ItemConfig> itemPrice;

    Set<String> supportedBillingFrequency;

    Set<String> supportedCurrency;

    @Value
    @Builder
    public static class ItemConfig {
        /** Chargebee item id */
        String id;
        /** name of the item in a subscription, e.g. platformComponentsQuantity */
        String name;
        String unit;
        boolean metered;
        /** item prices keyed by CURRENCY_FREQUENCY */
        Map<String, PriceConfig> itemPrice;
    }

    @Value
    public static class PriceConfig {
        /** Chargebee item price id */
        String id;
    }
}
