/*
 * Serves the REST endpoints that create, list, read, edit and change the status of overage
 * subscriptions nested under one enterprise subscription. Every handler first resolves the
 * enterprise subscription's contract through the inherited getContractBySubscriptionId, then
 * checks the caller's rights against that contract's account. Handlers that take an overage
 * subscription id then confirm that the id belongs to the contract before they call the service.
 * When the service returns null, the handler raises a not-found error. The nested command classes
 * carry request bodies; the create body extends the update body with the account and item it
 * needs.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.invoice.InvoiceService;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionItem;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;
import io.taltenor.billing.domain.subscription.overage.VolumePricing;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Routes are relative to an enterprise subscription id, so every handler below receives that id
 * from the path.
 */
@RestController
@RequestMapping("/enterprise-subscriptions/{subscriptionId}/overage-subscriptions")
@Slf4j
public class OverageSubscriptionController extends EnterpriseSubscriptionController {

  /**
   * Prefix for not-found messages; callers append the raw path id, giving e.g. "Overage
   * subscription not found for id : abc".
   */
  public static final String OVERAGE_SUBSCRIPTION_NOT_FOUND_FOR_ID =
      "Overage subscription not found for id : ";
  private final OverageSubscriptionService overageSubscriptionService;
  private final AuthUtilService authUtilService;

  @Autowired
  public OverageSubscriptionController(
      OverageSubscriptionService overageSubscriptionService,
      SubscriptionConfigService subscriptionConfigService,
      EnterpriseSubscriptionService enterpriseSubscriptionService,
      AccountService accountService,
      ContractService contractService,
      PaymentProfileService paymentProfileService,
      InvoiceService invoiceService,
      AuthUtilService authUtilService) {
    super(
        subscriptionConfigService,
        enterpriseSubscriptionService,
        accountService,
        contractService,
        paymentProfileService,
        invoiceService,
        authUtilService);
    this.overageSubscriptionService = overageSubscriptionService;
    // The same AuthUtilService is also handed to the parent constructor; this class keeps its own
    // reference for the checks in its handlers.
    this.authUtilService = authUtilService;
  }

  /**
   * Creates an overage subscription under the contract, rejecting a second active one for the same
   * item.
   */
  @PostMapping(consumes = "application/json", produces = "application/json")
  public OverageSubscription createSubscription(
      @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
      @Valid @RequestBody CreateOverageSubscription createOverageSubscriptionCommand) {
    // Checks create rights on the billing account named in the body, separately from the update
    // check on the contract's account below; both must pass.
    authUtilService.validateEnterpriseSubscriptionCreate(
        createOverageSubscriptionCommand.getBillingAccountId());

    var enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
    authUtilService.validateEnterpriseSubscriptionUpdate(
        enterpriseSubscriptionContract.getAccountId());
    // All overage subscriptions of this contract, whatever their status, are loaded so the
    // duplicate rule can be checked in memory.
    var overageSubscriptions =
        overageSubscriptionService.find(
            new ArrayList<>(List.of(enterpriseSubscriptionContract.getId())));
    // Only an ACTIVE subscription with an equal item counts as a duplicate, so a cancelled
    // subscription for the same item does not block a new one.
    var duplicateOverageSubscription =
        overageSubscriptions.stream()
            .filter(
                overageSubscription ->
                    OverageSubscriptionService.Status.getStatusByName(overageSubscription.getStatus())
                            .equals(OverageSubscriptionService.Status.ACTIVE)
                        && overageSubscription
                            .getSubscriptionItem()
                            .equals(createOverageSubscriptionCommand.getSubscriptionItem()))
            .findFirst();

    if (duplicateOverageSubscription.isPresent()) {
      // For example, a request for an item that already has an active subscription fails here, and
      // the service's create is never called.
      throw new IllegalArgumentException(
          String.format(
              "An active overage subscription for item : %s is already present under enterprise subscription : %s",
              createOverageSubscriptionCommand.getSubscriptionItem().name(),
              enterpriseSubscriptionId));
    }

    return overageSubscriptionService.create(
        enterpriseSubscriptionContract.getId(), createOverageSubscriptionCommand);
  }

  /**
   * Lists every overage subscription of the contract once the caller passes the read check;
   * nothing is filtered by status.
   */
  @GetMapping(produces = "application/json")
  public Set<OverageSubscription> findSubscription(
      @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId) {
    var enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, true);
    authUtilService.validateEnterpriseSubscriptionRead(
        enterpriseSubscriptionContract.getAccountId());
    return overageSubscriptionService.find(
        new ArrayList<>(List.of(enterpriseSubscriptionContract.getId())));
  }

  /**
   * Returns one overage subscription, but only if it belongs to the enterprise subscription in the
   * path.
   */
  @GetMapping(value = "/{overageSubscriptionId}", produces = "application/json")
  public OverageSubscription getSubscription(
      @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
      @NotNull @PathVariable(name = "overageSubscriptionId") String overageSubscriptionId) {

    var enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, true);
    authUtilService.validateEnterpriseSubscriptionRead(
        enterpriseSubscriptionContract.getAccountId());
    // Ownership is checked before the lookup, so an id belonging to another contract gives
    // not-found instead of exposing that record.
    requireOverageSubscriptionIn(
        overageSubscriptionService.find(
            new ArrayList<>(List.of(enterpriseSubscriptionContract.getId()))),
        overageSubscriptionId);
    Optional<OverageSubscription> overageSubscription =
        overageSubscriptionService.get(UUID.fromString(overageSubscriptionId));
    // A missing record after the ownership check still becomes a not-found error, carrying the
    // parsed UUID.
    return overageSubscription.orElseThrow(
        () ->
            new ResourceNotFoundException(
                UUID.fromString(overageSubscriptionId),
                new Throwable(
                    String.format(
                        OVERAGE_SUBSCRIPTION_NOT_FOUND_FOR_ID + "%s", overageSubscriptionId))));
  }

  /**
   * Partially edits pricing fields; at least one of the six fields must be non-null.
   */
  @PatchMapping(
      value = "/{overageSubscriptionId}",
      consumes = "application/json",
      produces = "application/json")
  public OverageSubscription updateSubscription(
      @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
      @NotNull @PathVariable(name = "overageSubscriptionId") String overageSubscriptionId,
      @Valid @RequestBody UpdateOverageSubscription updateOverageSubscriptionCommand) {

    var enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
    authUtilService.validateEnterpriseSubscriptionUpdate(
        enterpriseSubscriptionContract.getAccountId());

    // A body of {} sets every field to null, so allMatch is true and the request is rejected.
    // billingAccountId and subscriptionItem are not part of this body.
    boolean nothingToUpdate =
        Stream.of(
                updateOverageSubscriptionCommand.pricePerUnit,
                updateOverageSubscriptionCommand.currencyCode,
                updateOverageSubscriptionCommand.entitledQuantity,
                updateOverageSubscriptionCommand.exemptionQuantity,
                updateOverageSubscriptionCommand.volumePricing,
                updateOverageSubscriptionCommand.minUsageDays)
            .allMatch(Objects::isNull);

    // This check runs before the ownership check, so an empty body is rejected even when the id is
    // not under this contract.
    if (nothingToUpdate) {
      throw new IllegalArgumentException("Invalid request, has no fields to update");
    }

    requireOverageSubscriptionIn(
        overageSubscriptionService.find(
            new ArrayList<>(List.of(enterpriseSubscriptionContract.getId()))),
        overageSubscriptionId);

    // The id string already parsed inside requireOverageSubscriptionIn, so UUID.fromString cannot
    // fail here.
    OverageSubscription updatedOverageSubscription =
        overageSubscriptionService.update(
            UUID.fromString(overageSubscriptionId), updateOverageSubscriptionCommand);
    if (updatedOverageSubscription == null) {
      throw new ResourceNotFoundException(
          UUID.fromString(overageSubscriptionId),
          new Throwable(
              String.format(
                  OVERAGE_SUBSCRIPTION_NOT_FOUND_FOR_ID + "%s", overageSubscriptionId)));
    }
    return updatedOverageSubscription;
  }

  /**
   * Sets the status to one of the values the body pattern allows.
   */
  @PutMapping(
      value = "/{overageSubscriptionId}",
      consumes = "application/json",
      produces = "application/json")
  public OverageSubscription modifySubscriptionStatus(
      @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
      @NotNull @PathVariable(name = "overageSubscriptionId") String overageSubscriptionId,
      @Valid @RequestBody ModifyOverageSubscriptionStatus modifyOverageSubscriptionStatusCommand) {

    var enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
    authUtilService.validateEnterpriseSubscriptionUpdate(
        enterpriseSubscriptionContract.getAccountId());

    requireOverageSubscriptionIn(
        overageSubscriptionService.find(
            new ArrayList<>(List.of(enterpriseSubscriptionContract.getId()))),
        overageSubscriptionId);

    // getStatusByName receives the status string as sent, since the pattern accepts any letter
    // case, e.g. "cancelled".
    OverageSubscription updatedOverageSubscription =
        overageSubscriptionService.updateStatus(
            UUID.fromString(overageSubscriptionId),
            OverageSubscriptionService.Status.getStatusByName(
                modifyOverageSubscriptionStatusCommand.getStatus()));

    if (updatedOverageSubscription == null) {
      throw new ResourceNotFoundException(
          UUID.fromString(overageSubscriptionId),
          new Throwable(
              String.format(
                  OVERAGE_SUBSCRIPTION_NOT_FOUND_FOR_ID + "%s", overageSubscriptionId)));
    }
    return updatedOverageSubscription;
  }

  /**
   * Throws not-found unless the given id matches the id of some subscription in the set. An empty
   * set always throws.
   */
  private void requireOverageSubscriptionIn(
      Set<OverageSubscription> overageSubscriptions, String overageSubscriptionId) {
    // UUID.fromString throws IllegalArgumentException for a malformed id, so such ids fail before
    // any match is attempted.
    UUID id = UUID.fromString(overageSubscriptionId);
    // UUID.toString yields lowercase hex, so a case-insensitive compare against String.valueOf of
    // each stored id still matches ids written in upper case. A null stored id becomes "null" and
    // never matches.
    boolean present =
        overageSubscriptions.stream()
            .anyMatch(s -> id.toString().equalsIgnoreCase(String.valueOf(s.getId())));
    if (!present) {
      throw new ResourceNotFoundException(
          id,
          new Throwable(
              String.format(
                  OVERAGE_SUBSCRIPTION_NOT_FOUND_FOR_ID + "%s", overageSubscriptionId)));
    }
  }

  /**
   * Fields for a partial edit; a null field is one the request does not set. The update handler
   * reads these fields directly, not through the getters.
   */
  @Getter
  @Setter
  @AllArgsConstructor
  @NoArgsConstructor
  @ToString
  public static class UpdateOverageSubscription {
    Double pricePerUnit;
    /**
     * Volume pricing tiers, taken as a whole list when present.
     */
    List<VolumePricing> volumePricing;
    String currencyCode;
    /**
     * Kept as Integer rather than int so that an absent value stays null and the no-fields check
     * can see it.
     */
    Integer entitledQuantity;
    Integer exemptionQuantity;
    Integer minUsageDays;
  }

  /**
   * lombok.Value makes the class final and its own fields private and final; equality also
   * compares the inherited pricing fields.
   */
  @lombok.Value
  @EqualsAndHashCode(callSuper = true)
  public static class CreateOverageSubscription extends UpdateOverageSubscription {
    /**
     * Required; the create handler passes it to validateEnterpriseSubscriptionCreate before any
     * lookup.
     */
    @NotNull private final UUID billingAccountId;
    /**
     * Compared with equals against existing subscriptions to detect an active duplicate.
     */
    @NotNull private final OverageSubscriptionItem subscriptionItem;

    /**
     * The pricing fields are passed up to the mutable parent. Only the two fields declared here
     * are fixed after construction.
     */
    public CreateOverageSubscription(
        UUID billingAccountId,
        OverageSubscriptionItem subscriptionItem,
        @NotNull Double pricePerUnit,
        List<VolumePricing> volumePricing,
        @NotBlank String currencyCode,
        Integer entitledQuantity,
        Integer exemptionQuantity,
        Integer minUsageDays) {
      super(
          pricePerUnit,
          volumePricing,
          currencyCode,
          entitledQuantity,
          exemptionQuantity,
          minUsageDays);
      this.billingAccountId = billingAccountId;
      this.subscriptionItem = subscriptionItem;
    }
  }

  /**
   * Body for the status change; its single field is immutable.
   */
  @lombok.Value
  public static class ModifyOverageSubscriptionStatus {

    /**
     * Bean validation rejects any value other than ACTIVE or CANCELLED in any letter case, and
     * rejects null, before the handler runs.
     */
    @NotNull
    @Pattern(regexp = "ACTIVE|CANCELLED", flags = Pattern.Flag.CASE_INSENSITIVE)
    String status;
  }
}
