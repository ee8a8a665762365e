/*
 * Immutable summary of one overage subscription's metered quantity for a single price id, combined
 * by an aggregation function over an epoch-millisecond window; toBuilder derives modified copies.
 */
package io.taltenor.billing.domain.overage;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class AggregatedMeteredOverage {

    @NotNull
    UUID overageSubscriptionId;

    @NotNull
    String meteredItemPriceId;

    @NotNull
    Integer aggregatedMeteredQuantity;

    @NotNull
    MeteredOverageService.AggregationFunction aggregationFunction;

    @NotNull
    Long fromEpochMs;

    @NotNull
    Long toEpochMs;
}
