/*
 * How a resume is applied, or removal of a pending scheduled pause.
 */
package io.taltenor.billing.domain.subscription;

public enum SubscriptionResumeMode {
    IMMEDIATE,
    SCHEDULED_DATE,
    REMOVE_SCHEDULED_PAUSE
}
