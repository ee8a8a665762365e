/*
 * Target states for a subscription state change command.
 */
package io.taltenor.billing.domain.subscription;

public enum SubscriptionState {
    ACTIVE,
    CANCELLED,
    PAUSED
}
