/*
 * Holds the items of a pricing tier; a null list is left out of the JSON.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PricingTier {
    private List<PricingTierItem> items;
}
