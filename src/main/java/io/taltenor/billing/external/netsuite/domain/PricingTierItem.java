/*
 * One tier row of a price plan, with Lombok-generated accessors; Jackson omits null fields, but
 * the primitive price is never null, so it is always written.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PricingTierItem {
    private String id;
    /**
     * Bound to the JSON key fromval and kept as a String, unlike the Integer maxQuantity.
     */
    @JsonProperty("fromval")
    private String minQuantity;
    private Integer maxQuantity;
    /**
     * Bound to JSON key value; when the key is absent, it stays 0.0.
     */
    @JsonProperty("value")
    private double price;
    private String priceplantypeid;
    private String priceplantype;
}
