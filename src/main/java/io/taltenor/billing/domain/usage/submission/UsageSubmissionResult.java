/*
 * Carries one contract's outcome: how many usage records were read and how many line items were
 * posted.
 */
package io.taltenor.billing.domain.usage.submission;

import java.util.UUID;

import lombok.Builder;
import lombok.Data;

/**
 * Result for individual contract processing.
 */
@Data
@Builder
public class UsageSubmissionResult {
  private UUID accountId;
  private UUID contractId;
  private int usageRecordsFound;
  /**
   * Stays zero when no usage was found.
   */
  private int lineItemsSubmitted;
}
