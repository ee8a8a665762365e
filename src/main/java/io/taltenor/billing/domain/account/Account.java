/*
 * Immutable billing account, built by a builder that Jackson also uses. parentId and
 * trialExpiresOn may be null, and every other reference is required.
 */
package io.taltenor.billing.domain.account;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.FieldNameConstants;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@FieldNameConstants(asEnum = true)
public class Account {
    @NotNull
    UUID id;
    UUID parentId;
    @NotNull
    UUID attributionId;
    @NotNull
    BillingMode billingMode;
    boolean active;
    Instant trialExpiresOn;
    @NotNull
    Instant createdAt;
}
