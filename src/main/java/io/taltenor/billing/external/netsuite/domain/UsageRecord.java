/*
 * Usage row read by Jackson; lowercase JSON keys map onto these fields, and unlisted keys are
 * ignored instead of failing.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsageRecord {
  @JsonProperty("customername")
  private String customerName;

  @JsonProperty("itemname")
  private String itemName;

  @JsonProperty("usagesubscription")
  private String subscriptionId;

  @JsonProperty("usagesubscriptionline")
  private String subscriptionLineId;

  /**
   * Boxed, so an absent or null quantity stays null, not zero.
   */
  @JsonProperty("usagequantity")
  private Double usageQuantity;

  /**
   * Kept as the raw string; nothing here parses the date.
   */
  @JsonProperty("usagedate")
  private String usageDate;
}
