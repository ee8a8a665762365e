/*
 * Stores report bytes and later fetches them by reference and location.
 */
package io.taltenor.billing.domain.usage.report;

public interface ReportStore {
  StorageResult upload(ReportUploadRequest request);

  byte[] download(String storageReference, String storageLocation);
}
