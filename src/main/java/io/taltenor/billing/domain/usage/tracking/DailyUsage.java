/*
 * Immutable value type for one metered usage entry of a contract and account; Lombok generates the
 * constructor, getters and a field-name enum.
 */
package io.taltenor.billing.domain.usage.tracking;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;
import lombok.experimental.FieldNameConstants;

@Value
@FieldNameConstants(asEnum = true)
public class DailyUsage {

    @NotNull
    UUID id;
    @NotNull
    UUID contractId;
    @NotNull
    UUID accountId;
    @NotNull
    UUID rootAccountId;
    @NotNull
    String meteredItem;
    @NotNull
    Double meteredQuantity;
    @NotNull
    Instant postingDate;

    @NotNull
    String notes;

}
