/*
 * Holds one usage record; usageQuantity is a primitive double, so it reads 0.0 when never set.
 */
package io.taltenor.billing.external.netsuite.domain;

import lombok.Data;

@Data
public class NetSuiteSusbscriptionUsage {

    private String usageDate;
    private UsageSubscription usageSubscription;
    private UsageSubscriptionLine usageSubscriptionLine;
    private double usageQuantity;
    private String externalId;
}
