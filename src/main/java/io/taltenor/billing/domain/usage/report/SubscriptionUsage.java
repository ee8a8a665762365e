/*
 * Mutable usage record with getters and setters. Its metrics are primitive doubles, so they
 * default to 0 and can never be null.
 */
package io.taltenor.billing.domain.usage.report;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class SubscriptionUsage {
    private String subscriptionId;
    private String customerName;
    private double data;
    private double router;
    private double endpoint;
    private double network;
    private String usageDate;
}
