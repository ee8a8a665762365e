/*
 * Immutable record of one metered quantity posted against an overage subscription's price id at a
 * posting instant, stored through MeteredOverageRepository.
 */
package io.taltenor.billing.domain.overage;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;

@Value
public class MeteredOverage {

    @NotNull
    UUID id;

    @NotNull
    UUID overageSubscriptionId;

    @NotNull
    String meteredItemPriceId;

    @NotNull
    Double meteredQuantity;

    @NotNull
    Instant postingDate;

    @NotNull
    String notes;
}
