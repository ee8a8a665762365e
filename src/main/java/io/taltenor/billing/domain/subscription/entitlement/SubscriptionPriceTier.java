package io.taltenor.billing.domain.subscription.entitlement;

import java.math.BigDecimal;

import lombok.Value;

/**
 * Denormalized view combining a plan's line item name/type with its tier row.
 * Used for bulk retrieval via {@code getAllTiersForProduct}.
 */
@Value
public class SubscriptionPriceTier {
    /**
     * Filled from the query alias for the plan's subscriptionLineItem column.
     */
    String lineItemName;
    String lineItemType;
    String tierType;
    BigDecimal minQuantity;
    BigDecimal maxQuantity;
    BigDecimal price;
}
