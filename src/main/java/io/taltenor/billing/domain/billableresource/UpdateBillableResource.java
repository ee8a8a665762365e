/*
 * Update carrying the one changeable field of a billable resource, its active flag.
 */
package io.taltenor.billing.domain.billableresource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@AllArgsConstructor
public class UpdateBillableResource {
    Boolean active;
}
