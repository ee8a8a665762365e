/*
 * Adds volume pricing tiers to the shared overage subscription fields: the constructor passes
 * every other value to the base class and keeps only the tier list here.
 */
package io.taltenor.billing.domain.subscription.overage;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Equality and toString include the base class fields as well as the tiers, so two subscriptions
 * that differ only in a base field are unequal.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
public class OverageSubscription extends OverageSubscriptionBase {
    List<VolumePricing> volumePricing;

    /**
     * toBuilder() copies an instance into a builder, so a changed copy can be built without
     * restating every argument.
     */
    @Builder(toBuilder = true)
    public OverageSubscription(@NotNull UUID id, @NotNull UUID contractId, @NotNull UUID accountId, @NotNull OverageSubscriptionItem subscriptionItem, Integer minUsageDays, Integer entitledQuantity, Integer exemptionQuantity, @NotNull Double pricePerUnit, @NotNull String currencyCode, @NotNull String status, Instant createdAt, Instant updatedAt, Instant deletedAt, List<VolumePricing> volumePricing) {
        super(id, contractId, accountId, subscriptionItem, minUsageDays, entitledQuantity, exemptionQuantity, pricePerUnit, currencyCode, status, createdAt, updatedAt, deletedAt);
        this.volumePricing = volumePricing;
    }
}
