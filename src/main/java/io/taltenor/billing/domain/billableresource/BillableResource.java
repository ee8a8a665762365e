package io.taltenor.billing.domain.billableresource;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.FieldNameConstants;
import lombok.extern.jackson.Jacksonized;

/**
 * A resource billed under a contract. The field order is the key order of the expanded response.
 */
@Value
@Builder
@Jacksonized
@FieldNameConstants(asEnum = true)
public class BillableResource {
    @NotNull
    UUID id;
    @NotNull
    UUID contractId;
    @NotNull
    ResourceType resourceType;
    @NotNull
    UUID resourceId;
    boolean active;
}
