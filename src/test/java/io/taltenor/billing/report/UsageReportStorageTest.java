/*
 * Checks the report storage endpoints: the @BeforeEach usages give every test endpoint 12 and
 * dataGb 55 on day 3 of last month, upload posts the report for a period, and the download and
 * list tests both start from that upload. Stored bytes are read back over HTTP from the /s3 path
 * built from the upload's storageLocation and storageReference, and the UsageReport rows are
 * checked through jdbc.
 */
package io.taltenor.billing.report;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * EnterpriseSubscriptionUsageReportController: the usage report PDF uploaded to S3 (the stand-in's /s3) and recorded in
 * UsageReport, downloaded back, listed by billing account; and the daily usages of a billing period.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class UsageReportStorageTest extends EnterpriseUsageTest {

    // Month, day, year order: the format in which the list endpoint's generatedDateAfter and
    // generatedDateBefore parameters are sent.
    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    @BeforeEach
    void usages() {
        dailyUsage("endpoint", 12, lastMonth, 3);
        dailyUsage("dataGb", 55, lastMonth, 3);
    }

    @Test
    void uploadStoresTheReportInS3AndRecordsIt() {
        // The upload answers 201 rather than 200, with the storage location and reference of the
        // put object in its body.
        ResponseEntity<Map> upload = upload(lastMonthPeriod);

        assertThat(upload.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(upload.getBody()).containsEntry("status", "SUCCESS").containsEntry("productId", subscriptionId)
                .containsEntry("reportYear", lastMonth.getYear()).containsEntry("reportMonth", lastMonth.getMonthValue());
        // The upload response's storageLocation and storageReference are joined as two path
        // segments under /s3, so exactly the object that was put is fetched.
        byte[] stored = standin.getForObject(STANDIN + "/s3/" + upload.getBody().get("storageLocation") + "/"
                + upload.getBody().get("storageReference"), byte[].class);
        assertThat(text(stored)).contains("Submitted quantity: 12.0", "Submitted quantity: 55.0");
        assertThat(jdbc.queryForList("SELECT status, storageProvider FROM UsageReport WHERE productId = ?", subscriptionId))
                .extracting(r -> r.get("status"), r -> r.get("storageProvider")).containsExactly(tuple("SUCCESS", "S3"));
    }

    @Test
    void downloadGivesTheLatestUploadedReport() {
        upload(lastMonthPeriod);

        ResponseEntity<byte[]> download = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/usage-reports/"
                + period(lastMonth), null, byte[].class);

        assertThat(download.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(download.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_PDF);
        // The month is padded to two digits, so month 3 gives a name ending in "-03.pdf".
        assertThat(download.getHeaders().getContentDisposition().getFilename())
                .isEqualTo(String.format("%s-usage-report-%d-%02d.pdf", subscriptionId, lastMonth.getYear(), lastMonth.getMonthValue()));
        assertThat(text(download.getBody())).contains("Acme " + subscriptionId, "Submitted quantity: 12.0");
    }

    @Test
    void listGivesTheUploadedPeriodsOfTheBillingAccount() {
        upload(lastMonthPeriod);

        // The window runs from the first day of the month before last month to last month's final
        // day.
        ResponseEntity<List> list = call(HttpMethod.GET, "/enterprise-subscriptions/usage-reports/" + accountId
                + "?generatedDateAfter=" + lastMonth.minusMonths(1).atDay(1).format(US_DATE)
                + "&generatedDateBefore=" + lastMonth.atEndOfMonth().format(US_DATE),
                null, List.class);

        assertThat(list.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(list.getBody()).containsExactly(Map.of("accountId", accountId, "subscriptionId", subscriptionId,
                "reportDates", List.of(lastMonthPeriod)));
    }

    @Test
    void dailyUsagesOfABillingPeriod() {
        dailyUsage("endpoint", 13, lastMonth, 4);
        // Day 28 of the month before, so the 99 lies outside the requested period and must not
        // appear.
        dailyUsage("endpoint", 99, lastMonth.minusMonths(1), 28);

        ResponseEntity<Map> usages = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/daily-usages?billingPeriod="
                + period(lastMonth) + "&meteredItem=endpoint", null);

        assertThat(usages.getBody()).containsEntry("billingPeriod", lastMonthPeriod).containsEntry("meteredItem", "endpoint");
        // Only the endpoint rows of the period come back, oldest first: 12 on day 3 and 13 on day
        // 4, each posted at 23:59:59 UTC. The dataGb usage from @BeforeEach is excluded by
        // meteredItem.
        assertThat((List<Map>) usages.getBody().get("dailyUsages"))
                .extracting(u -> u.get("postingDate"), u -> u.get("meteredQuantity"))
                .containsExactly(tuple(lastMonth.atDay(3) + "T23:59:59Z", 12.0), tuple(lastMonth.atDay(4) + "T23:59:59Z", 13.0));
    }

    private ResponseEntity<Map> upload(String billingPeriod) {
        return call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/usage-reports/" + billingPeriod + "/upload", null);
    }
}
