/*
 * One immutable daily usage posting of a metered item, made by its builder; Jackson leaves null
 * fields out when writing it.
 */
package io.taltenor.billing.domain.usage.tracking;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DailyUsageEntry {
    Instant postingDate;
    String meteredItem;
    Double meteredQuantity;
    String notes;
}
