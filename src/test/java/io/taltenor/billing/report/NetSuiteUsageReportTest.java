/*
 * Checks the usage-report endpoint end to end: each test records daily usages through the
 * inherited dailyUsage helper, requests the report through usageReport and reads the PDF's text,
 * then reads the OverageReport rows with keptReportsDeleted. The second test needs a set order of
 * steps: request, add usage, request again. Only that order separates the kept report from a
 * freshly computed one.
 */
package io.taltenor.billing.report;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * GET /enterprise-subscriptions/{subscriptionId}/usage-reports?billingPeriod[&refresh]: the NetSuite usage report PDF, made from
 * the daily usages of the billing period and kept (OverageReport) for the next request.
 */
class NetSuiteUsageReportTest extends EnterpriseUsageTest {

    @Test
    void usageReportShowsTheSubmittedQuantitiesAndIsKept() {
        // Endpoint uses of 15 and 14 on days 3 and 4 are reported as their maximum, 15.0, while
        // dataGb's 30 and 40 are summed to 70.0, so the two items show the two aggregation rules.
        dailyUsage("endpoint", 15, lastMonth, 3);
        dailyUsage("endpoint", 14, lastMonth, 4);
        dailyUsage("dataGb", 30, lastMonth, 3);
        dailyUsage("dataGb", 40, lastMonth, 4);

        ResponseEntity<byte[]> report = usageReport(period(lastMonth), false);

        assertThat(report.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(report.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_PDF);
        assertThat(text(report.getBody())).contains("Acme " + subscriptionId, "Taltenor Endpoints", "0 - 10", "$2.50",
                "Submitted quantity: 15.0 (Max of Daily Average)", "Submitted quantity: 70.0 (Sum Daily Usage)");
        assertThat(keptReportsDeleted()).containsExactly(false);
    }

    @Test
    void refreshMakesANewReportRatherThanTheKeptOne() {
        dailyUsage("dataGb", 60, lastMonth, 3);
        // Taken while only the 60 GB day is recorded, so the day-4 usage added next is absent from
        // these kept bytes.
        byte[] kept = usageReport(lastMonthPeriod, false).getBody();
        dailyUsage("dataGb", 40, lastMonth, 4);

        // Without refresh the stored PDF comes back byte for byte, even though usage has changed
        // since.
        assertThat(usageReport(lastMonthPeriod, false).getBody()).isEqualTo(kept);
        // With refresh the 60 and 40 GB days are summed anew to 100.0; the earlier row is marked
        // deleted and a new one is kept, giving one false and one true.
        assertThat(text(usageReport(lastMonthPeriod, true).getBody())).contains("Submitted quantity: 100.0");
        assertThat(keptReportsDeleted()).containsExactlyInAnyOrder(false, true);
    }

    private ResponseEntity<byte[]> usageReport(String billingPeriod, boolean refresh) {
        return call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/usage-reports?billingPeriod=" + billingPeriod
                + "&refresh=" + refresh, null, byte[].class);
    }

    /** the reports kept for the subscription and billing period: whether each is deleted (replaced) */
    private List<Boolean> keptReportsDeleted() {
        return jdbc.queryForList("SELECT r.deletedAt IS NOT NULL FROM OverageReport r JOIN Contract c ON c.id = r.contractId "
                + "WHERE c.productId = ? AND r.billingPeriod = ?", Boolean.class, subscriptionId, lastMonthPeriod);
    }
}
