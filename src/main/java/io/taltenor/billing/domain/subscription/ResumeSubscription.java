package io.taltenor.billing.domain.subscription;

import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@EqualsAndHashCode(callSuper = true)
public final class ResumeSubscription  extends ModifySubscriptionState {
    /**
     * Resume mode. */
    private final SubscriptionResumeMode resumeMode;
    /** When resumeMode is "ON_DATE", then a future epoch date must be provided to indicate when to perform the resume action. */
    private final Long resumeOnDate;
}
