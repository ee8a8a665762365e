/*
 * Immutable record that ties a subscription and its contract and account to its exceeding usage
 * items.
 */
package io.taltenor.billing.domain.usage.report;

import java.util.List;
import java.util.UUID;

import lombok.Value;

@Value
public class SubscriptionUsageDifference {
    String subscriptionId;
    UUID contractId;
    UUID accountId;
    String customerName;
    List<UsageItemDifference> exceedingItems;
}
