/*
 * Exposes REST endpoints under an enterprise subscription path that record and list metered
 * overage journal entries. Both handlers first look up the subscription's contract through the
 * inherited getContractBySubscriptionId and pass its account id to an authorization check. They
 * then load the overage subscriptions attached to that contract id. Creation reaches the journal
 * service only after the requested overage subscription and metered item price id are shown to
 * belong to that contract. Listing narrows the contract's overage subscription ids and hands them,
 * with a time window, to the journal service.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.invoice.InvoiceService;
import io.taltenor.billing.domain.overage.MeteredOverageJournal;
import io.taltenor.billing.domain.overage.MeteredOverageJournalService;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionBase;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.DataNotFoundException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/enterprise-subscriptions/{subscriptionId}/metered-overage-journals")
public class MeteredOverageJournalController extends EnterpriseSubscriptionController {

  /**
   * authUtilService is stored here as well as passed to the parent constructor, because the
   * handlers call it directly.
   */
  private final OverageSubscriptionService overageSubscriptionService;
  private final MeteredOverageJournalService meteredOverageJournalService;
  private final AuthUtilService authUtilService;

  @Autowired
  public MeteredOverageJournalController(
      OverageSubscriptionService overageSubscriptionService, MeteredOverageJournalService meteredOverageJournalService,
      SubscriptionConfigService subscriptionConfigService,
      EnterpriseSubscriptionService enterpriseSubscriptionService, AccountService accountService,
      ContractService contractService, PaymentProfileService paymentProfileService,
      InvoiceService invoiceService, AuthUtilService authUtilService) {
    super(subscriptionConfigService, enterpriseSubscriptionService, accountService, contractService,
        paymentProfileService, invoiceService, authUtilService);

    this.overageSubscriptionService = overageSubscriptionService;
    this.meteredOverageJournalService = meteredOverageJournalService;
    this.authUtilService = authUtilService;
  }

  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  public MeteredOverageJournal createMeteredOverageJournal(
      @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
      @Valid @RequestBody CreateMeteredOverageJournal createMeteredOverageJournalCommand) {
    // false is passed as the helper's second argument, and the contract's account id drives the
    // authorization check before any overage data is read.
    Contract enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
    authUtilService.validateEnterpriseSubscriptionCreate(enterpriseSubscriptionContract.getAccountId());

    // The contract id is wrapped in a one-element mutable list; List.of throws
    // NullPointerException if that id is null, before the service is called.
    Set<OverageSubscription> overageSubscriptions =
        overageSubscriptionService.find(new ArrayList<>(List.of(enterpriseSubscriptionContract.getId())));
    // A contract with no overage subscriptions at all is reported as not found, separately from
    // the mapping error below.
    if (overageSubscriptions.isEmpty()) {
      throw new DataNotFoundException(
          String.format("Overage subscriptions not found for subscription id : %s ", enterpriseSubscriptionId));
    }

    // Keeps only the contract's overage subscription whose id equals the request's
    // overageSubscriptionId, so a journal can only be attached to an overage subscription of this
    // contract.
    Optional<OverageSubscription> overageSubscription = overageSubscriptions.stream()
        .filter(overageSubscriptionTemp -> overageSubscriptionTemp.getId()
            .equals(createMeteredOverageJournalCommand.getOverageSubscriptionId()))
        .findFirst();

    if (overageSubscription.isEmpty()) {
      throw new IllegalArgumentException(
          String.format("Overage subscription id %s not mapped to enterprise subscription id : %s ",
              createMeteredOverageJournalCommand.getOverageSubscriptionId(), enterpriseSubscriptionId));
    }

    // The price id comes from the stored overage subscription, not from the request, and is the
    // reference the request value is checked against.
    Optional<String> meteredItemPriceId = meteredOverageJournalService.getMeteredItemPriceId(overageSubscription.get());
    log.info("metered item price id : {}", meteredItemPriceId.orElse("unknown"));

    // Both a missing stored price id and any mismatch are rejected; String.equals is exact and
    // case-sensitive, so ids that differ only in letter case fail here.
    if (meteredItemPriceId.isEmpty() || !meteredItemPriceId.get()
        .equals(createMeteredOverageJournalCommand.getMeteredItemPriceId())) {
      throw new IllegalStateException(
          String.format("Item price id in the request %s does not belong to overage subscription id %s",
              createMeteredOverageJournalCommand.getMeteredItemPriceId(), enterpriseSubscriptionId));
    }

    // The command reaches create unchanged, and only after all three checks have passed.
    return meteredOverageJournalService.create(createMeteredOverageJournalCommand);
  }

  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  public Set<MeteredOverageJournal> findMeteredOverageJournal(
      @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
      @RequestParam(name = "overageSubscriptionId", required = false) UUID overageSubscriptionId,
      @NotNull @RequestParam("fromEpochMs") Long fromEpochMs,
      @NotNull @RequestParam("toEpochMs") Long toEpochMs) {
    // Listing uses the same contract lookup and the same authorization call as creation.
    Contract enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
    authUtilService.validateEnterpriseSubscriptionCreate(enterpriseSubscriptionContract.getAccountId());

    Set<UUID> overageSubscriptionIds =
        overageSubscriptionService.find(new ArrayList<>(List.of(enterpriseSubscriptionContract.getId()))).stream()
            .map(OverageSubscriptionBase::getId)
            .collect(Collectors.toSet());

    // With no overage subscriptions, the journal service is not called and an empty set is
    // returned.
    if (overageSubscriptionIds.isEmpty()) {
      return Collections.emptySet();
    }

    // The optional filter can only narrow the contract's own ids. With ids {A, B}, a query for B
    // leaves {B}. A query for an id C outside the contract leaves an empty set, which is still
    // passed to find.
    if (overageSubscriptionId != null) {
      overageSubscriptionIds = overageSubscriptionIds.stream()
          .filter(uuid -> uuid.equals(overageSubscriptionId))
          .collect(Collectors.toSet());
    }

    // The epoch-millisecond bounds are forwarded unchanged; their order is not checked here.
    return meteredOverageJournalService.find(overageSubscriptionIds, fromEpochMs, toEpochMs);
  }

  @NoArgsConstructor
  @AllArgsConstructor
  @Getter
  @Setter
  @ToString
  public static class CreateMeteredOverageJournal {
    @NotNull UUID overageSubscriptionId;
    @NotNull String meteredItemPriceId;
    @NotNull Integer meteredQuantity;
    @NotNull Integer meteredAmount;
    @NotNull Instant fromTime;
    @NotNull Instant toTime;
    @NotNull Provider billingProvider;
    String providerReference;
    @NotNull MeteredOverageJournalService.Status status;
  }
}
