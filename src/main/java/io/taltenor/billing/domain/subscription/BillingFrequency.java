/*
 * Enumerates the billing frequency values a subscription can use.
 */
package io.taltenor.billing.domain.subscription;

public enum BillingFrequency {
    MONTHLY,
    FIVE_MONTHS,
    QUARTERLY,
    TRIANNUAL,
    HALF_YEARLY,
    YEARLY
}
