/*
 * Describes one pricing tier of a line item as a Jackson bean whose null fields are omitted from
 * JSON.
 */
package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubscriptionPricingTier {

    private String lineItemName;
    private String lineItemType;
    private String tierType;
    private String minQuantity;
    private Integer maxQuantity;
    /**
     * Primitive, so it defaults to 0.0 and is always written even when unset.
     */
    private double price;
    private String pricePlanType;
}
