/*
 * How a pause is applied: right away, at term end, or on a date.
 */
package io.taltenor.billing.domain.subscription;

public enum SubscriptionPauseMode {
    IMMEDIATE,
    END_OF_TERM,
    SCHEDULED_DATE
}
