/*
 * Price interval lines, each pairing a line number with an item and a price plan, both given as
 * record references.
 */
package io.taltenor.billing.external.netsuite.domain;

import java.util.List;

import lombok.Data;

@Data
public class SubscriptionPriceInterval {
  private List<Item> items;

  @Data
  public static class Item {
    private Integer lineNumber;
    private RecordReference item;
    private RecordReference priceplan;
  }
}
