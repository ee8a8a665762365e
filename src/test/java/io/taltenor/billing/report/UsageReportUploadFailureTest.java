package io.taltenor.billing.report;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.TestPropertySource;

/**
 * An upload that S3 refuses (here: no bucket is set, so the S3 client refuses the put) is answered with 500 and recorded in
 * UsageReport as FAILED, with the reason; there is then no report to download.
 */
@TestPropertySource(properties = "io.taltenor.aws.s3.bucketName=")
class UsageReportUploadFailureTest extends EnterpriseUsageTest {

    @Test
    void failedUploadIsRecordedAsFailed() {
        // One usage, so there is a report to upload.
        dailyUsage("endpoint", 12, lastMonth, 3);

        // The refused put comes back as 500.
        assertThat(call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/usage-reports/" + lastMonthPeriod + "/upload", null)
                .getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        // The row keeps the S3 client's message as failureReason and has no storageReference.
        assertThat(jdbc.queryForList("SELECT status, failureReason, storageReference FROM UsageReport WHERE productId = ?", subscriptionId))
                .extracting(r -> r.get("status"), r -> r.get("failureReason"), r -> r.get("storageReference"))
                .containsExactly(tuple("FAILED", "Unable to marshall request to JSON: Bucket cannot be empty.", null));
        // No successful upload exists, so there is nothing to download.
        assertThat(call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/usage-reports/" + lastMonthPeriod, null, byte[].class)
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
