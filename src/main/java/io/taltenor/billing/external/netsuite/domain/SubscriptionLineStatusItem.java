/*
 * Holds one subscription line's number and a reference to its status.
 */
package io.taltenor.billing.external.netsuite.domain;

import lombok.Data;

@Data
public class SubscriptionLineStatusItem {
  private Integer lineNumber;
  private RecordReference status;
}
