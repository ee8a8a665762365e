package io.taltenor.billing.domain.contract;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.FieldNameConstants;
import lombok.extern.jackson.Jacksonized;

/**
 * A billing account's contract with a billing provider: providerId is the provider's customer (payment profile) id,
 * productId the subscription id and productName the plan id.
 */
@Value
@Builder
@Jacksonized
@FieldNameConstants(asEnum = true)
public class Contract {
    @NotNull
    UUID id;
    @NotNull
    UUID accountId;
    @NotNull
    Provider provider;
    String providerId;
    String productId;
    String productName;
    @NotNull
    Status status;
    boolean active;
    @NotNull
    Instant createdAt;
    @NotNull
    Instant updatedAt;
}
