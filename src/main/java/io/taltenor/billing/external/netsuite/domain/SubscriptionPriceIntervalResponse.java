/*
 * Pairs a subscription price interval with the subscription line wrapper it belongs to.
 */
package io.taltenor.billing.external.netsuite.domain;

import lombok.Data;

@Data
public class SubscriptionPriceIntervalResponse {
  private SubscriptionPriceInterval priceInterval;
  private SubscriptionLineWrapper subscriptionLine;
}
