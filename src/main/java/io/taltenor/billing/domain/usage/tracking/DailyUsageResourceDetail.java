/*
 * One resource's share of a daily usage record, linked to it by dailyUsageId; the Fields enum
 * lists its field names.
 */
package io.taltenor.billing.domain.usage.tracking;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Value;
import lombok.experimental.FieldNameConstants;

@Value
@FieldNameConstants(asEnum = true)
public class DailyUsageResourceDetail {

    @NotNull
    UUID id;
    @NotNull
    UUID dailyUsageId;
    @NotNull
    UUID resourceId;

    String resourceName;

    String resourceStatus;

    Double meteredQuantity;

}
