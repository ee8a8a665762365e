/*
 * Immutable request carrying a metered item price, quantity, unit price and an epoch-millisecond
 * time window, each field required to be non-null.
 */
package io.taltenor.billing.domain.overage;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
public class SubmitMeteredOverage {
    @NotNull String meteredItemPriceId;
    @NotNull Integer meteredQuantity;
    @NotNull Double pricePerUnit;
    @NotNull Long fromTimeEpochMs;
    @NotNull Long toTimeEpochMs;
}
