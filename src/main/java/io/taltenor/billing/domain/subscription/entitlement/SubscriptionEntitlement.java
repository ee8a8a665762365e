/*
 * Immutable record of a product's subscription line item and price plan type. Bean Validation
 * requires every field except deletedAt.
 */
package io.taltenor.billing.domain.subscription.entitlement;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;

/**
 * Captures subscription line item metadata for a product.
 */
@Value
public class SubscriptionEntitlement {

    @NotNull
    UUID id;

    @NotNull
    String productId;

    @NotNull
    String subscriptionLineItem;

    @NotNull
    String subscriptionLineItemType;

    @NotNull
    String pricePlanType;

    @NotNull
    Instant createdAt;

    @NotNull
    Instant updatedAt;

    Instant deletedAt;
}
