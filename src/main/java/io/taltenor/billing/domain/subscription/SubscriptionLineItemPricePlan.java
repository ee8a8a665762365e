/*
 * Plan name with pricing tiers; Lombok adds accessors and all-args constructors, and Jackson
 * leaves out a null name or tier list.
 */
package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@AllArgsConstructor
public class SubscriptionLineItemPricePlan {
    private String planName;

    private List<PricingTier> tiers;

    @Data
    @AllArgsConstructor
    static class PricingTier {
        private int minQuantity;
        /**
         * Boxed, so it can be null, unlike the primitive minQuantity and price.
         */
        private Integer maxQuantity;
        private double price;
    }
}
