package io.taltenor.billing.domain.subscription;

import lombok.Getter;

/**
 *   Items that can be added to an enterprise subscription besides its base plan.
 *   The id is the Chargebee item id (the key of {@link SubscriptionConfig#getItemPrice()}); the unit tells how the item is charged:
 *   "FlatFee" items always have quantity 1, "PerUnit" items at least 1.
 */
@Getter
public enum SubscriptionItems {
    network("taltenor-network", "PerUnit"),
    endpoint("taltenor-endpoint", "PerUnit"),
    gateway("taltenor-gateway", "PerUnit"),
    dataGb("taltenor-data-gb", "PerUnit"),
    premiumSupport("taltenor-premium-support", "FlatFee");

    private final String id;
    private final String unit;

    SubscriptionItems(String id, String unit) {
        this.id = id;
        this.unit = unit;
    }
}
