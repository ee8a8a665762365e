/*
 * One distinct account, product and year-month row from a date query.
 */
package io.taltenor.billing.domain.usage.report;

import java.util.UUID;

record ReportDateRow(UUID accountId, String subscriptionId, int year, int month) {}
