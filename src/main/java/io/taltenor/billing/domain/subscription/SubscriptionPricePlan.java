/*
 * Holds a named price plan and its pricing tiers as a Lombok data bean for Jackson, with null
 * fields left out of the JSON.
 */
package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubscriptionPricePlan {


    private String planName;
    private String planId;
    private String planType;
    private String pricePlanType;

    /**
     * Serialized under the JSON key subscriptionPricingTier instead of the field name.
     */
    @JsonProperty("subscriptionPricingTier")
    private List<SubscriptionPricingTier> tier;

}
