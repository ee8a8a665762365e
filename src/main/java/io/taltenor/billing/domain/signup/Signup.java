package io.taltenor.billing.domain.signup;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.FieldNameConstants;
import lombok.extern.jackson.Jacksonized;

/**
 * A self-service signup: the billing account and the process execution that onboarded it.
 */
@Value
@Builder
@Jacksonized
@FieldNameConstants(asEnum = true)
public class Signup {
    @NotNull
    UUID id;
    @NotNull
    UUID accountId;
    @NotNull
    String processExecId;
    @NotNull
    Instant createdAt;
}
