/*
 * Stores and fetches PDF usage reports in Amazon S3, active only outside the test profile and when
 * the report storage provider property is S3. An upload writes the report bytes into the
 * configured bucket under a key built from the report's year, month, account and product. It
 * returns that key, the bucket and the provider name. A download takes a key and bucket, such as
 * those from an earlier upload result, and returns the stored bytes.
 */
package io.taltenor.billing.external.aws;

import io.taltenor.billing.domain.usage.report.ReportStore;
import io.taltenor.billing.domain.usage.report.ReportUploadRequest;
import io.taltenor.billing.domain.usage.report.StorageResult;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

@Service
@Profile("!test")
@ConditionalOnProperty(name = "io.taltenor.report.storage.provider", havingValue = "S3")
@Slf4j
public class S3ReportStore implements ReportStore {

    private final S3Client s3Client;
    private final String bucketName;

    public S3ReportStore(S3Client s3Client,
                         @Value("${io.taltenor.aws.s3.bucketName}") String bucketName) {
        this.s3Client = s3Client;
        this.bucketName = bucketName;
    }

    @Override
    public StorageResult upload(ReportUploadRequest request) {
        String s3Key = buildKey(request);
        log.info("Uploading usage report to S3 bucket: {} key: {}", bucketName, s3Key);

        PutObjectRequest putRequest = PutObjectRequest.builder()
                .bucket(bucketName)
                .key(s3Key)
                .contentType("application/pdf")
                .build();

        s3Client.putObject(putRequest, RequestBody.fromBytes(request.getContent()));
        log.info("Successfully uploaded usage report to S3 key: {}", s3Key);
        // The key and bucket returned here are what download later receives as storageReference
        // and storageLocation.
        return new StorageResult(s3Key, bucketName, "S3");
    }

    @Override
    public byte[] download(String storageReference, String storageLocation) {
        // Reads from the bucket passed in rather than the configured bucketName, so the caller
        // must supply the location recorded at upload.
        log.info("Downloading usage report from S3 bucket: {} key: {}", storageLocation, storageReference);
        GetObjectRequest getRequest = GetObjectRequest.builder()
                .bucket(storageLocation)
                .key(storageReference)
                .build();
        return s3Client.getObjectAsBytes(getRequest).asByteArray();
    }

    private String buildKey(ReportUploadRequest request) {
        // For month 3, %02d pads to 03, so account A1 and product P2 give
        // billing-reports/<year>/03/A1/P2-usage-report-<year>-03.pdf.
        return String.format("billing-reports/%d/%02d/%s/%s-usage-report-%d-%02d.pdf",
                request.getReportYear(),
                request.getReportMonth(),
                request.getAccountId(),
                request.getProductId(),
                request.getReportYear(),
                request.getReportMonth());
    }
}
