/*
 * Input for a billable resource holding only its type and resource id, both required by @NotNull;
 * Jackson builds it through the builder.
 */
package io.taltenor.billing.domain.billableresource;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@AllArgsConstructor
public class CreateBillableResource {
    @NotNull
    ResourceType resourceType;
    @NotNull
    UUID resourceId;
}
