/*
 * Each test gets a fresh Enterprise account, a subscription starting now and an endpoint overage
 * subscription from @BeforeEach. It records overages on chosen days with overage() and fetches
 * PDFs with overageReport() or a direct call. It reads the PDFs as text through
 * EnterpriseUsageTest.text and checks the kept OverageReport rows with keptReportsDeleted.
 */
package io.taltenor.billing.report;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.ServiceTest;

import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * /enterprise-subscriptions/{subscriptionId}/overage-reports: the overage report PDF of a billing period (header version=v2,
 * kept for the next request) or of a time range, and the billing periods, within the retention window, that have overages.
 * The enterprise subscription (10 endpoints) and its endpoint overage subscription are made through their HTTP APIs.
 */
class EnterpriseOverageReportTest extends ServiceTest {

    /**
     * Months are taken in UTC, like the instants overage() records at.
     */
    private static final YearMonth THIS_MONTH = YearMonth.now(ZoneOffset.UTC);
    private static final YearMonth LAST_MONTH = THIS_MONTH.minusMonths(1);
    /**
     * Uses the upper-case enum name; one test sends it lower-cased to show either case is
     * accepted.
     */
    private static final String LAST_MONTH_PERIOD = LAST_MONTH.getMonth().name() + "-" + LAST_MONTH.getYear();

    /**
     * Set again before every test, since JUnit makes a new instance for each test method.
     */
    private String subscriptionId;
    private String endpointOverageSubscription;

    @BeforeEach
    void enterpriseSubscriptionWithEndpointOverages() {
        String accountId = newAccount("Enterprise");
        newProfile(accountId, BANK_TRANSFER);
        // The subscription starts now, yet overages are recorded in past months.
        subscriptionId = newEnterpriseSubscription(accountId, System.currentTimeMillis(), Map.of("endpoint", 10));
        endpointOverageSubscription = newOverageSubscription(subscriptionId, "endpoint", 2.5, Map.of());
    }

    @Test
    void overageReportOfABillingPeriodShowsTheRecordedQuantities() {
        // Two days of 7 make a used quantity of 17 (10 included plus 7) and an overage of 7, not
        // 14.
        overage(7, LAST_MONTH, 3);
        overage(7, LAST_MONTH, 4);

        ResponseEntity<byte[]> report = overageReport(LAST_MONTH_PERIOD.toLowerCase(), false);

        assertThat(report.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(report.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_PDF);
        // Each day shows as its date followed by the recorded and overage quantities, 7 and 7
        // here.
        assertThat(text(report.getBody())).contains(subscriptionId, "Used quantity: 17 (Max of Daily Average), overage quantity: 7",
                LAST_MONTH.atDay(3) + " 7 7", LAST_MONTH.atDay(4) + " 7 7");
        // One kept row that is not deleted: the period report was stored on first request.
        assertThat(keptReportsDeleted()).containsExactly(false);
    }

    @Test
    void overageReportOfATimeRange() {
        // 4 units on the 10th give a used quantity of 14.
        overage(4, LAST_MONTH, 10);

        // The range runs from the first millisecond of last month to the last, one before this
        // month starts.
        ResponseEntity<byte[]> report = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/overage-reports?fromEpochMs="
                + epochMs(LAST_MONTH) + "&toEpochMs=" + (epochMs(THIS_MONTH) - 1), null, byte[].class);

        assertThat(report.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(text(report.getBody())).contains("Used quantity: 14 (Max of Daily Average), overage quantity: 4");
    }

    @Test
    void queryTimeRangesAreTheMonthsWithOveragesWithinTheRetentionWindow() {
        // Eleven months back is the oldest month still listed; twelve months back falls outside
        // the window.
        YearMonth oldestKept = THIS_MONTH.minusMonths(11);
        overage(3, LAST_MONTH, 5);
        overage(3, oldestKept, 5);
        overage(3, THIS_MONTH.minusMonths(12), 5);

        ResponseEntity<Map> ranges = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/overage-reports/query-time-ranges", null);

        // containsOnlyKeys also proves that the twelve-months-back period is left out.
        assertThat(ranges.getBody()).containsOnlyKeys(LAST_MONTH_PERIOD, oldestKept.getMonth().name() + "-" + oldestKept.getYear());
        assertThat(ranges.getBody().get(LAST_MONTH_PERIOD))
                .isEqualTo(Map.of("startTime", epochMs(LAST_MONTH), "endTime", epochMs(THIS_MONTH) - 1));
    }

    @Test
    void refreshMakesANewReportRatherThanTheKeptOne() {
        overage(2, LAST_MONTH, 3);
        byte[] kept = overageReport(LAST_MONTH_PERIOD, false).getBody();
        // Recorded after the report was kept, so only a refreshed report can show it.
        overage(5, LAST_MONTH, 4);

        // Without refresh the kept bytes come back unchanged despite the new overage.
        assertThat(overageReport(LAST_MONTH_PERIOD, false).getBody()).isEqualTo(kept);
        // With refresh the report is remade, and the overage is now 5, the larger of the two days.
        assertThat(text(overageReport(LAST_MONTH_PERIOD, true).getBody())).contains("overage quantity: 5");
        // The old row is marked deleted and the new one kept.
        assertThat(keptReportsDeleted()).containsExactlyInAnyOrder(false, true);
    }

    /**
     * Each overage is recorded at 23:59:59 UTC of the given day.
     */
    private void overage(double quantity, YearMonth month, int day) {
        assertThat(recordOverage(subscriptionId, endpointOverageSubscription, quantity, month.atDay(day).atTime(23, 59, 59).toInstant(ZoneOffset.UTC))
                .getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    private ResponseEntity<byte[]> overageReport(String billingPeriod, boolean refresh) {
        // Sent with the version header v2, under which billing-period reports are kept.
        return callWithHeader(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/overage-reports?billingPeriod=" + billingPeriod
                + "&refresh=" + refresh, null, "version", "v2", byte[].class);
    }

    /** the reports kept for the subscription and last month: whether each is deleted (replaced) */
    private List<Boolean> keptReportsDeleted() {
        // Rows are matched through the contract whose productId is the subscription id; each
        // result is true when deletedAt is set.
        return jdbc.queryForList("SELECT r.deletedAt IS NOT NULL FROM OverageReport r JOIN Contract c ON c.id = r.contractId "
                + "WHERE c.productId = ? AND r.billingPeriod = ?", Boolean.class, subscriptionId, LAST_MONTH_PERIOD);
    }

    private static long epochMs(YearMonth month) {
        // The first millisecond of the month in UTC.
        return month.atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static String text(byte[] pdf) {
        return EnterpriseUsageTest.text(pdf);
    }
}
