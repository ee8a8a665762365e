/*
 * Collects the outcome of one usage submission run: the period covered, when the run started and
 * ended, and per-contract successes and failures. The two counts are the sizes of those maps.
 */
package io.taltenor.billing.domain.usage.submission;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

/**
 * Summary of usage submission across contracts.
 */
@Data
@Builder
public class UsageSubmissionSummary {
  private LocalDateTime fromDate;
  private LocalDateTime toDate;
  private LocalDateTime startTime;
  private LocalDateTime endTime;
  /**
   * Builder.Default keeps both maps non-null when the builder does not set them, and LinkedHashMap
   * keeps contracts in the order they were added.
   */
  @Builder.Default
  private Map<UUID, UsageSubmissionResult> successes = new LinkedHashMap<>();
  @Builder.Default
  private Map<UUID, String> failures = new LinkedHashMap<>();

  /**
   * A second call for the same contract replaces the earlier entry, so the counts are per contract
   * rather than per call.
   */
  public void addSuccess(UUID contractId, UsageSubmissionResult result) {
    successes.put(contractId, result);
  }

  public void addFailure(UUID contractId, String reason) {
    failures.put(contractId, reason);
  }

  public int getSuccessCount() {
    return successes.size();
  }

  public int getFailureCount() {
    return failures.size();
  }
}
