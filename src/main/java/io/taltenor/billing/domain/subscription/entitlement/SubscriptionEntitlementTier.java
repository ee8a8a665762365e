/*
 * Immutable record of one pricing tier row, tied to its plan through entitlementPlanId; Lombok
 * generates the getters, equality and the all-args constructor that the tier mapper calls.
 */
package io.taltenor.billing.domain.subscription.entitlement;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class SubscriptionEntitlementTier {

    @NotNull
    private final UUID id;
    @NotNull
    private final UUID entitlementPlanId;
    @NotNull
    private final String tierType;
    @NotNull
    private final BigDecimal minQuantity;
    /**
     * Null means the tier has no upper bound.
     */
    private final BigDecimal maxQuantity;
    @NotNull
    private final BigDecimal price;
    @NotNull
    private final Instant createdAt;

}
