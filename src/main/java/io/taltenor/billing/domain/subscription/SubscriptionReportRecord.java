/*
 * All values are strings, dates and amounts included, so callers format them before building a
 * record.
 */
package io.taltenor.billing.domain.subscription;

import lombok.Builder;
import lombok.Value;

/**
 *   A line of the weekly subscription status report (CSV).
 */
@Value
@Builder
public class SubscriptionReportRecord {
    String subscriptionId;
    String customerId;
    String lastName;
    String firstName;
    String email;
    String currentPlan;
    String subscriptionStatus;
    String currentMrr;
    String currency;
    String billingAccountId;
    String siteUrl;
    String createdAt;
    String cancelledAt;
}
