package io.taltenor.billing.domain.subscription;

/**
 * Kind of subscription term; FOREVER keeps charging with no end.
 */
public enum BillingCycle {
    FIXED,
    FOREVER // keep charging "forever"
}
