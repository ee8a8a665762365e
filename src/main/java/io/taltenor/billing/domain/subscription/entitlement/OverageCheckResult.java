/*
 * Immutable result of checking one line item's usage against its entitlement, carrying the matched
 * tier's bounds and unit price. Lombok @Value makes the fields private and final.
 */
package io.taltenor.billing.domain.subscription.entitlement;

import java.math.BigDecimal;

import lombok.Value;

/**
 * Result of an entitlement overage check.
 */
@Value
public class OverageCheckResult {

    String subscriptionLineItem;

    String pricePlanType;

    BigDecimal entitlementQuantity;

    /**
     * Current usage quantity.
     */
    BigDecimal usageQuantity;

    BigDecimal overageQuantity;

    BigDecimal tierMin;

    BigDecimal tierMax;

    BigDecimal pricePerUnit;

    boolean hasOverage;
}
