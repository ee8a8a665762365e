/*
 * Immutable record of one metered overage charge for a subscription over a time window, with the
 * provider that bills it and a status from MeteredOverageJournalService. Only providerReference
 * may be null.
 */
package io.taltenor.billing.domain.overage;

import io.taltenor.billing.domain.contract.Provider;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;

@Value
public class MeteredOverageJournal {

    @NotNull
    UUID id;

    @NotNull
    UUID overageSubscriptionId;

    @NotNull
    String meteredItemPriceId;

    @NotNull
    Integer meteredQuantity;

    @NotNull
    Integer meteredAmount;

    @NotNull
    Instant fromTime;

    @NotNull
    Instant toTime;

    @NotNull
    Provider billingProvider;

    String providerReference;

    @NotNull
    MeteredOverageJournalService.Status status;
}
