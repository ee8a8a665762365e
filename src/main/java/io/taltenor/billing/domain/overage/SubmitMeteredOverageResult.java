/*
 * Immutable outcome echoing the metered item price and quantity, plus a reference id and an
 * integer amount, all required non-null.
 */
package io.taltenor.billing.domain.overage;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
public class SubmitMeteredOverageResult {
    @NotNull String meteredItemPriceId;
    @NotNull String referenceId;
    @NotNull Integer meteredQuantity;
    @NotNull Integer amount;
}
