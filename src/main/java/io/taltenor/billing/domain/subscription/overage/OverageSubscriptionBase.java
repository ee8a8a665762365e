/*
 * Holds the fields shared by overage subscriptions: the contract and account it belongs to, the
 * metered item, usage allowances, unit price and currency, status, and lifecycle times. Its one
 * constructor sets each field directly, in the order a subclass passes them.
 */
package io.taltenor.billing.domain.subscription.overage;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Getter
public class OverageSubscriptionBase {
    @NotNull UUID id;
    @NotNull UUID contractId;
    @NotNull UUID accountId;
    @NotNull OverageSubscriptionItem subscriptionItem;
    Integer minUsageDays;
    Integer entitledQuantity;
    Integer exemptionQuantity;
    @NotNull Double pricePerUnit;
    @NotNull String currencyCode;
    @NotNull String status;
    Instant createdAt;
    Instant updatedAt;
    Instant deletedAt;

    /**
     * Arguments are positional, and several share a type (three UUIDs, three Integers, three
     * Instants). A swapped pair still compiles, so subclasses must keep this exact order.
     */
    public OverageSubscriptionBase(UUID id, UUID contractId, UUID accountId, OverageSubscriptionItem subscriptionItem, Integer minUsageDays, Integer entitledQuantity, Integer exemptionQuantity, Double pricePerUnit, String currencyCode, String status, Instant createdAt, Instant updatedAt, Instant deletedAt) {
        this.id = id;
        this.contractId = contractId;
        this.accountId = accountId;
        this.subscriptionItem = subscriptionItem;
        this.minUsageDays = minUsageDays;
        this.entitledQuantity = entitledQuantity;
        this.exemptionQuantity = exemptionQuantity;
        this.pricePerUnit = pricePerUnit;
        this.currencyCode = currencyCode;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
    }
}
