/*
 * Usage records read from an items list; JSON fields not mapped here are ignored.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsageRecordResponse {
  private List<UsageRecord> items;
}
