/*
 * Immutable stored overage report of a contract for one billing period, with its data held as raw
 * bytes; deletedAt is the only optional field.
 */
package io.taltenor.billing.domain.overage;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;

@Value
public class OverageReport {

    @NotNull
    UUID id;

    @NotNull
    UUID contractId;

    @NotNull
    byte[] data;

    @NotNull
    String billingPeriod;

    @NotNull
    Instant createdAt;

    @NotNull
    Instant updatedAt;

    Instant deletedAt;
}
