package io.taltenor.billing.domain.subscription;

import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * Own fields are fixed after construction; equality also covers inherited targetState and status.
 */
@Value
@EqualsAndHashCode(callSuper = true)
public final class PauseSubscription extends ModifySubscriptionState {
    /** Pause mode. */
    private final SubscriptionPauseMode pauseMode;
    /** When pauseMode is set to "ON_DATE", then a future date must be provided to indicate when to perform the pause action */
    private final Long pauseOnDate;
}
