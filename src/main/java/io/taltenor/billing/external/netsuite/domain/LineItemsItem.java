/*
 * Holds one billing line item, with null fields omitted from serialized JSON.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineItemsItem {
    private String lineTypeId;
    /**
     * Primitive ints default to 0 and, never null, are always serialized.
     */
    private int quantity;
    private String displayName;
    private int lineId;
    private int lineNumber;
    private String lineTypeName;
    private String minUsageDays;
    private String status;
    private PricePlan pricePlan;
}
