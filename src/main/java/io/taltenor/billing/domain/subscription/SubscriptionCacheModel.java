/*
 * A cache row holding a subscription as text with its expiry instant.
 */
package io.taltenor.billing.domain.subscription;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;

@Value
public class SubscriptionCacheModel {

    @NotNull
    UUID id;

    @NotNull
    String subscriptionId;

    String subscription;

    Instant expiresAt;
}
