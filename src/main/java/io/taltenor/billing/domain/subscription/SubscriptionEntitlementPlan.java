/*
 * Mutable entitlement-plan bean: Lombok supplies accessors and a no-arg constructor, and Jackson
 * omits null fields, including a null tiers list, when serializing.
 */
package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubscriptionEntitlementPlan {
    private String subscriptionLineItem;
    private String subscriptionLineItemType;
    private String pricePlanType;
    private List<SubscriptionPricingTier> tiers;
}
