package io.taltenor.billing.processor.usage;

import lombok.Data;

/**
 * Normalized row of an entitlement snapshot. The meaning of {@code col1} and {@code col2}
 * depends on {@code rowType}.
 */
@Data
public final class EntitlementSnapshotRow {
  private final String rowType;
  private final String col1;
  private final String col2;
}
