/*
 * Immutable grouping of one account and subscription with its report-date labels.
 */
package io.taltenor.billing.domain.usage.report;

import java.util.List;
import java.util.UUID;

import lombok.Value;

@Value
public class ReportAvailableDate {
    UUID accountId;
    String subscriptionId;
    List<String> reportDates;
}
