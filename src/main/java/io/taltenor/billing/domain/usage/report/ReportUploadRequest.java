/*
 * Immutable, builder-made bundle of owner ids, period, file name and bytes passed to
 * ReportStore.upload.
 */
package io.taltenor.billing.domain.usage.report;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ReportUploadRequest {
  UUID accountId;
  UUID contractId;
  String productId;
  int reportYear;
  int reportMonth;
  byte[] content;
  String fileName;
}
