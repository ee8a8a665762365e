/*
 * Where ReportStore.upload put the bytes; the values are later saved on the report row.
 */
package io.taltenor.billing.domain.usage.report;

import lombok.Value;

@Value
public class StorageResult {
  String reference;
  String location;
  String provider;
}
