/*
 * Connects the report store with the UsageReport table. uploadReport stores the PDF bytes first
 * and then records a SUCCESS row pointing at them. recordFailure records a FAILED row and never
 * propagates errors. downloadLatestPdf reads the newest successful row, checks the caller's
 * account and returns the stored bytes as a PDF attachment; because the upload must succeed before
 * anything is written, a thrown upload leaves no row.
 */
package io.taltenor.billing.domain.usage.report;

import io.taltenor.billing.domain.contract.Contract;

import java.time.Instant;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@Service
public class UsageReportStorageService {

    private final UsageReportRepository usageReportRepository;
    private final ReportStore reportStore;

    public UsageReportStorageService(UsageReportRepository usageReportRepository, ReportStore reportStore) {
        this.usageReportRepository = usageReportRepository;
        this.reportStore = reportStore;
    }

    /**
     * The file name zero-pads the month: product "abc", 2024, 3 gives
     * "abc-usage-report-2024-03.pdf", and the same name goes to both the store and the row.
     */
    public UsageReport uploadReport(Contract contract, int year, int month, byte[] pdfBytes) {
        String fileName = String.format("%s-usage-report-%d-%02d.pdf",
            contract.getProductId(), year, month);

        StorageResult result = reportStore.upload(
            ReportUploadRequest.builder()
                .accountId(contract.getAccountId())
                .contractId(contract.getId())
                .productId(contract.getProductId())
                .reportYear(year)
                .reportMonth(month)
                .content(pdfBytes)
                .fileName(fileName)
                .build()
        );

        // A fresh random id is generated on every call. If upsert hits an existing key, the stored
        // row keeps its old id while the returned object carries the new one.
        UsageReport report = new UsageReport(
            UUID.randomUUID(),
            contract.getAccountId(),
            contract.getId(),
            contract.getProductId(),
            year,
            month,
            "SUCCESS",
            null,
            result.getReference(),
            result.getLocation(),
            result.getProvider(),
            fileName,
            Instant.now()
        );
        usageReportRepository.upsert(report);

        log.info("Usage report uploaded for contractId: {} period: {}/{}", contract.getId(), year, month);
        return report;
    }

    /**
     * Any exception from the insert is caught and only logged at warn level, so callers never
     * receive an error from this method.
     */
    public void recordFailure(Contract contract, int year, int month, String reason) {
        try {
            usageReportRepository.saveFailure(new UsageReport(
                UUID.randomUUID(),
                contract.getAccountId(),
                contract.getId(),
                contract.getProductId(),
                year,
                month,
                "FAILED",
                reason,
                null, null, null, null,
                Instant.now()
            ));
        } catch (Exception e) {
            log.warn("Failed to record upload failure for contractId: {}", contract.getId(), e);
        }
    }

    /**
     * Returns 404 when no successful report exists for the product and period, and 403 when the
     * latest one belongs to an account other than accountId. Only after both checks are the bytes
     * fetched, using the stored reference and location.
     */
    public ResponseEntity<byte[]> downloadLatestPdf(String productId, int year, int month, UUID accountId) {
        UsageReport report = usageReportRepository.findLatestSuccess(productId, year, month)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
                "No usage report found for productId: " + productId));

        if (!report.getAccountId().equals(accountId)) {
            log.warn("Account check failed: JWT accountId {} does not own productId {}", accountId, productId);
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }

        byte[] pdfBytes = reportStore.download(report.getStorageReference(), report.getStorageLocation());

        return ResponseEntity.ok()
            .contentType(MediaType.APPLICATION_PDF)
            .header("Content-Disposition", "attachment; filename=\"" + report.getFileName() + "\"")
            .body(pdfBytes);
    }
}
