/*
 * Immutable per-day usage listing for one subscription, billing period and metered item; Jackson
 * omits null fields when serializing it.
 */
package io.taltenor.billing.domain.usage.tracking;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Value;

@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DailyUsageResponse {
    String subscriptionId;
    String billingPeriod;
    String meteredItem;
    List<DailyUsageEntry> dailyUsages;
}
