/*
 * Immutable banner record assembled through a Lombok builder, holding identity, targeting, display
 * map, priority and activation and expiry times. Bean Validation marks every field required except
 * targetId.
 */
package io.taltenor.billing.domain.banner;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Banner {

  @NotNull
  UUID id;
  @NotNull
  String domain;
  @NotNull
  String type;
  @NotNull
  Map<String, String> banner;
  @NotNull
  Map<String, String> keyDomainAttributes;
  @NotNull
  String publisher;
  @NotNull
  String targetType;
  String targetId;
  @NotNull
  String priority;
  @NotNull
  Instant activationDate;
  @NotNull
  Instant expiryDate;
  @NotNull
  Instant createdAt;
  @NotNull
  Instant updatedAt;


}
