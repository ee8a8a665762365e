/*
 * Immutable record of one monthly usage report for an account, contract and product. It holds the
 * report year and month, a status with an optional failure reason, and where the generated file is
 * stored.
 */
package io.taltenor.billing.domain.usage.report;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;

@Value
public class UsageReport {

    @NotNull
    UUID id;

    @NotNull
    UUID accountId;

    @NotNull
    UUID contractId;

    @NotNull
    String productId;

    int reportYear;

    int reportMonth;

    @NotNull
    String status;

    String failureReason;

    String storageReference;

    String storageLocation;

    String storageProvider;

    String fileName;

    Instant createdAt;
}
