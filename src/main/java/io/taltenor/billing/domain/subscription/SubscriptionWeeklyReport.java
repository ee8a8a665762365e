package io.taltenor.billing.domain.subscription;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 *   Weekly subscription status of a plan: the summary counts and the active and the cancelled subscriptions of the week.
 */
@Value
@Builder
public class SubscriptionWeeklyReport {
    Map<String, String> subscriptionSummary;
    Set<SubscriptionReportRecord> activeSubscriptions;
    Set<SubscriptionReportRecord> cancelledSubscriptions;
}
