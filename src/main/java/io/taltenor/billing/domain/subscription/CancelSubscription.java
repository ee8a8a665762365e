package io.taltenor.billing.domain.subscription;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality includes the inherited targetState and status; cancelOnDate is meaningful only with the
 * ON_DATE cancel mode.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public final class CancelSubscription extends ModifySubscriptionState {
    /** flag to indicate if the billing engine should attempt to refund any uncompleted subscription term of the contract. */
    private final Boolean initiateRefund;
    /** Cancel mode. */
    private final SubscriptionCancelMode cancelMode;
    /** When cancelMode is set to "ON_DATE", then a future date must be provided to indicate when to cancel. */
    private final Long cancelOnDate;
}
