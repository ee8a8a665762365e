/*
 * Handles subscription webhook events that arrive as JSON and keeps the billing account's
 * contracts, billable resources and subscription cache in step with them. manageSubscription
 * checks authorization and parses the payload leniently. It acknowledges closed, terminated or
 * suspended subscriptions with only a warning log, then loads the account and its contracts by
 * nfSubscriptionId and branches on the event action and record type. The predicates
 * isContractActive, isNewSubscriptionOnExistingAccount and isNetSuiteContractExist all read that
 * one contract set to pick the outcome: refresh the cache, add a pending contract beside an
 * existing one, or retire old contracts in favour of a new active one. Exceptions thrown after the
 * authorization check come back as a 400 response.
 */
package io.taltenor.billing.controller;

import static com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.billableresource.BillableResource;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.billableresource.CreateBillableResource;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.subscription.SubscriptionCacheRepository;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.domain.subscription.entitlement.SubscriptionEntitlementService;
import io.taltenor.billing.external.netsuite.client.NetSuiteApiClient;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscription;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscriptionDetails;
import io.taltenor.billing.external.netsuite.domain.Subscription;
import io.taltenor.billing.external.netsuite.domain.Subscription.RecordType;
import io.taltenor.billing.service.AuthUtilService;

import jakarta.validation.Valid;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(path = {"/suite-billing-subscription-events"})
public class NetsuiteSubscriptionController {

  // Shared, pre-configured mapper that ignores JSON properties the payload classes do not declare,
  // so extra fields in an event do not make parsing fail.
  private static final ObjectMapper mapper =
      new ObjectMapper().configure(FAIL_ON_UNKNOWN_PROPERTIES, false);
  // Body returned for every event that was handled, including the ones deliberately ignored.
  private static final String SUCCESS = "Success";

  private final ContractService contractService;
  private final SubscriptionCacheRepository subscriptionCacheRepository;
  private final BillableResourceService billableResourceService;
  private final AccountService accountService;

  private final AuthUtilService authUtilService;
  private final NetSuiteApiClient netSuiteApiClient;
  // Called after each cache refresh to persist the entitlement plan for the same subscription id.
  private final SubscriptionEntitlementService entitlementPlanPersistenceService;

  // Matched exactly and case-sensitively against the change order action. SUBSCRIPTION_STATUSES is
  // matched the same way against the billing subscription status; a match on either one stops
  // processing of the event.
  private static final Set<String> EVENT_ACTIONS = Set.of("CLOSE", "TERMINATE", "SUSPEND");
  private static final Set<String> SUBSCRIPTION_STATUSES =
      Set.of("CLOSED", "TERMINATED", "SUSPENDED");

  public NetsuiteSubscriptionController(
      SubscriptionConfigService subscriptionConfigService,
      ContractService contractService,
      SubscriptionCacheRepository subscriptionCacheRepository,
      BillableResourceService billableResourceService,
      AccountService accountService,
      AuthUtilService authUtilService,
      NetSuiteApiClient netSuiteApiClient,
      SubscriptionEntitlementService entitlementPlanPersistenceService) {
    this.contractService = contractService;
    this.subscriptionCacheRepository = subscriptionCacheRepository;
    this.billableResourceService = billableResourceService;
    this.accountService = accountService;
    this.authUtilService = authUtilService;
    this.netSuiteApiClient = netSuiteApiClient;
    this.entitlementPlanPersistenceService = entitlementPlanPersistenceService;
  }

  // The body is taken as a raw String so the exact payload can be logged before it is parsed with
  // the lenient mapper.
  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<String> manageSubscription(
      @Valid @RequestBody String event) {
    // Runs outside the try block, so an exception from this check is not turned into the 400
    // response below.
    authUtilService.validateSubscriptionEvent();
    log.info("Received NetSuite subscription event:{}", event);

    try {
      NetSuiteSubscription subscriptionRequest =
          mapper.readValue(event, NetSuiteSubscription.class);
      String eventType = subscriptionRequest.getAction();

      Subscription subscription = subscriptionRequest.getSubscription();
      // The value is used as the billing account UUID. A value that is not a valid UUID makes
      // UUID.fromString throw, which is caught below and answered with 400.
      String nfSubscriptionId = subscription.getNfSubscriptionId();
      RecordType recordType = subscription.getRecordType();
      log.info("NetSuite subscription event type:{}  MOP accountId:{}", eventType, nfSubscriptionId);

      // getOrEmpty is needed because Set.of sets throw NullPointerException on contains(null).
      // With a blank value the set lookup simply misses. Inactive subscriptions are acknowledged
      // with 200 Success, and no account or contract is touched.
      if (logInactiveSubscriptionStatus(
          getOrEmpty(subscription.getChangeOrderAction()),
          getOrEmpty(subscription.getBillingSubscriptionStatus()),
          subscription)) {
        return ResponseEntity.ok(SUCCESS);
      }

      Optional<Account> account = accountService.getAccountById(UUID.fromString(nfSubscriptionId));

      // An unknown account is still answered with 200, with an explanatory message in the body
      // rather than an error status.
      if (!account.isPresent()) {
        return ResponseEntity.ok()
            .body(
                "MOP billing account not found."
                    + "Subscription mapping failed. nfSubscriptionId:"
                    + nfSubscriptionId);
      }
      // Contracts for the account are fetched once here and passed to every predicate and mapping
      // helper below.
      Set<Contract> contractList = contractService.findContract(UUID.fromString(nfSubscriptionId), TRUE);

      // Create on a change order. If this subscription already has an active or pending contract,
      // only the cache is refreshed. If another active or pending provider contract exists, a
      // pending contract is added beside it. Otherwise the old contracts are replaced. For
      // example, with request id 42 and one active contract whose productId is "7", the second
      // path is taken.
      if (eventType != null
          && eventType.equals("create")
          && recordType.name().equals(RecordType.SUBSCRIPTIONCHANGEORDER.name())) {

        if(isContractActive(contractList, subscriptionRequest)) {
          updateSubscriptionCache(subscriptionRequest);
          log.info("Active MOP billing account found for the create SUBSCRIPTIONCHANGEORDER action nfSubscriptionId:{} "
              + ".Subscription details updated in the cache", nfSubscriptionId);
          return ResponseEntity.ok(SUCCESS);
        }
        else {
          if(isNewSubscriptionOnExistingAccount(contractList, subscriptionRequest)) {
            mapAddtionSubscriptionToBillingAccount(contractList, subscriptionRequest);
            return ResponseEntity.ok(SUCCESS);
          }
          else {
            return mapSubscriptionToBillingAccount(subscriptionRequest, contractList);
          }
        }
      } else if (eventType != null
          && eventType.equals("edit")
          && recordType.name().equals(RecordType.SUBSCRIPTION.name())) {

        if (!isNetSuiteContractExist(contractList, subscriptionRequest)) {
          return mapSubscriptionToBillingAccount(subscriptionRequest, contractList);
        } else {
          if (isContractActive(contractList,subscriptionRequest)) {
            updateSubscriptionCache(subscriptionRequest);
            log.info("Active MOP billing account found for the Edit action nfSubscriptionId:{} "
                + ".Subscription details updated in the cache", nfSubscriptionId);
            return ResponseEntity.ok(SUCCESS);
          }else {
            if(isNewSubscriptionOnExistingAccount(contractList, subscriptionRequest)) {
              mapAddtionSubscriptionToBillingAccount(contractList, subscriptionRequest);
            }
            return ResponseEntity.ok(SUCCESS);
          }
        }
      }
      // Any other action and record type combination, including a null action or a different
      // letter case, is answered with 200 and this message, and nothing changes.
      return ResponseEntity.ok()
          .body("Event Action not found for the nfSubscriptionId:" + nfSubscriptionId);

    } catch (Exception e) {
      log.error("Exception occurred while handling the NetSuite event", e);
      // The exception's toString is returned in the body of the 400 response.
      return ResponseEntity.badRequest().body("Exception :" + e);
    }
  }

  // The cached entry is removed before the request is stored again under the subscription id, so
  // the new payload replaces the old one. The entitlement plan is then saved for that same id
  // string.
  private void updateSubscriptionCache(NetSuiteSubscription subscriptionRequest) {
    String subscriptionId = String.valueOf(subscriptionRequest.getSubscription().getId());
    subscriptionCacheRepository.remove(subscriptionId);
    subscriptionCacheRepository.set(subscriptionRequest);
    entitlementPlanPersistenceService.saveEntitlementPlan(subscriptionId);
  }

  // Replaces the account's existing contracts with a new active contract for this subscription and
  // moves billable resources from the old active contract onto it. The isContractActive check is
  // repeated because the edit path calls this without checking it first.
  private ResponseEntity<String> mapSubscriptionToBillingAccount(
      NetSuiteSubscription subscriptionRequest,
      Set<Contract> contractList) {

    if (isContractActive(contractList, subscriptionRequest)) {
      updateSubscriptionCache(subscriptionRequest);
      log.info(
          "Ignore linking since active MOP billing account found for the create Action."
              + " nfSubscriptionId:{}", subscriptionRequest.getSubscription().getNfSubscriptionId());
      return ResponseEntity.ok(SUCCESS);
    } else {
      updateSubscriptionCache(subscriptionRequest);
      // Contracts are loaded again after the cache refresh instead of reusing the set the caller
      // passed in.
      Set<Contract> contracts =
          contractService.findContract(
              UUID.fromString(subscriptionRequest.getSubscription().getNfSubscriptionId()), TRUE);

      // With no contracts at all, nothing is created, and the caller gets a "not found" message
      // with status 200.
      if (!contracts.isEmpty()) {

        // Each NO_SUBSCRIPTION contract switches its account to Enterprise billing mode and is
        // moved to CANCELLED_FOR_UPGRADE. An account id that does not resolve skips the mode
        // change but still cancels the contract.
        contracts.stream()
            .filter(c -> Status.NO_SUBSCRIPTION == c.getStatus())
            .forEach(c -> {
              Optional<Account> existingAccount = accountService.getAccountById(c.getAccountId());
              existingAccount.ifPresent(
                  accountToUpdate -> {
                    accountService.setBillingMode(accountToUpdate, BillingMode.Enterprise);
                  });
              log.debug("Active contract with status NO_SUBSCRIPTION " + " found. Delete the contract: {}", c);
              contractService.manageContractStateChange(
                  c, FALSE, Status.CANCELLED_FOR_UPGRADE, FALSE);
              }
            );

        // ACTIVE_SUBSCRIPTION contracts go through the same mode change and cancellation.
        contracts.stream()
            .filter(c -> Status.ACTIVE_SUBSCRIPTION == c.getStatus())
            .forEach(c -> {
              Optional<Account> existingAccount = accountService.getAccountById(c.getAccountId());
              existingAccount.ifPresent(
                  accountToUpdate -> {
                    accountService.setBillingMode(accountToUpdate, BillingMode.Enterprise);
                  });
              log.debug(
                  "Active contract with status ACTIVE_SUBSCRIPTION "
                      + "found. Delete the contract: {}",
                  c);
              contractService.manageContractStateChange(
                  c, FALSE, Status.CANCELLED_FOR_UPGRADE, FALSE);
                  }
               );

        // The product id is the subscription id turned into a string. isContractActive later
        // compares against it, so a repeated event for this subscription takes only the
        // cache-refresh path.
        Contract newContract =
            contractService.createContract(
                UUID.fromString(subscriptionRequest.getSubscription().getNfSubscriptionId()),
                Provider.SUITEBILLING,
                subscriptionRequest.getSubscription().getBillingAccountId(),
                "" + subscriptionRequest.getSubscription().getId(),
                "Taltenor-Enterprise-Plan",
                Status.ACTIVE_SUBSCRIPTION);
        log.info("New contract:{} has been created: {}", newContract);

        // Taken from the set loaded above. When several active contracts were present, findAny
        // picks just one of them and only its resources are moved.
        Optional<Contract> oldActiveContract = contracts.stream()
                .filter(c -> Status.ACTIVE_SUBSCRIPTION == c.getStatus())
                .findAny();

        if (oldActiveContract.isPresent()) {
          Set<BillableResource> billableResources =
              billableResourceService.findByContractId(oldActiveContract.get().getId());
          // An empty or null resource set leaves the new contract without resources and returns
          // 200 with a message.
          if (CollectionUtils.isEmpty(billableResources)) {
            log.debug(
                "Could not find billable resource for old active contract id: "
                    + oldActiveContract.get().getId()
                    + "No billable resources to map for subscription id: "
                    + subscriptionRequest.getSubscription().getId());
            return ResponseEntity.ok()
                .body(
                    "No Billable resource found for the nfSubscriptionId:"
                        + subscriptionRequest.getSubscription().getNfSubscriptionId());
          } else {
            // Each resource is recreated on the new contract with the same type and id, and then
            // the original is deleted, so it ends up belonging only to the new contract.
            billableResources.forEach(
                billableResource -> {
                  CreateBillableResource createBillableResourceRequest =
                      new CreateBillableResource(
                          billableResource.getResourceType(), billableResource.getResourceId());
                  billableResourceService.create(newContract.getId(), createBillableResourceRequest);
                  log.info("New Billable resource :{} has been created: {}", billableResource);
                  billableResourceService.delete(billableResource);
                });
            return ResponseEntity.ok(SUCCESS);
          }
        }
      } else {
        return ResponseEntity.ok()
            .body(
                "Active contract not found for the nfSubscriptionId:"
                    + subscriptionRequest.getSubscription().getNfSubscriptionId());
      }
    }
    // Reached when no active contract was among those loaded, for example when only
    // NO_SUBSCRIPTION contracts existed.
    return ResponseEntity.ok(SUCCESS);
  }

  // Adds a PENDING_FOR_ACTIVATION contract for a further subscription on an account that already
  // has an active or pending provider contract. Billable resources are copied from the old active
  // contract without being removed, so both contracts carry them.
  private ResponseEntity<String> mapAddtionSubscriptionToBillingAccount(
      Set<Contract> contracts,
      NetSuiteSubscription subscriptionRequest) {
    NetSuiteSubscriptionDetails subscriptionStatus = null;
    updateSubscriptionCache(subscriptionRequest);
    // Callers reach this only after isNewSubscriptionOnExistingAccount found a matching contract,
    // so the set is non-empty on those paths. If it were empty, only the cache would be refreshed.
    if (!contracts.isEmpty()) {
      Contract newContract =
          contractService.createContract(
              UUID.fromString(subscriptionRequest.getSubscription().getNfSubscriptionId()),
              Provider.SUITEBILLING,
              subscriptionRequest.getSubscription().getBillingAccountId(),
              "" + subscriptionRequest.getSubscription().getId(),
              "Taltenor-Enterprise-Plan",
              Status.PENDING_FOR_ACTIVATION);
      Optional<Contract> oldActiveContract = contracts.stream()
              .filter(c -> Status.ACTIVE_SUBSCRIPTION == c.getStatus())
              .findAny();
      if(oldActiveContract.isPresent()) {
          // The old subscription's status is fetched from the external API using the old
          // contract's product id, and is used only in the warning log below.
          subscriptionStatus = netSuiteApiClient.findSubscriptionStatus(oldActiveContract.get().getProductId());
      }
      log.warn(
              "A new additional contract has been created for the billingAccountId:{}"
                      + " associated with the subscriptionId:{}. New contract:{}. Status of exisitng contract subscription:{}",
              subscriptionRequest.getSubscription().getNfSubscriptionId(),
              subscriptionRequest.getSubscription().getId(), newContract, subscriptionStatus);

      // When the existing contract is only pending and none is active, no resources are copied and
      // the result is Success.
      if (oldActiveContract.isPresent()) {
        Set<BillableResource> billableResources =
                billableResourceService.findByContractId(oldActiveContract.get().getId());

        if (CollectionUtils.isEmpty(billableResources)) {
          log.debug("Could not find billable resource for the old active contract: {}",
                  oldActiveContract.get());
          return ResponseEntity.ok()
                  .body(
                          "No Billable resource found for the nfSubscriptionId:"
                                  + subscriptionRequest.getSubscription().getNfSubscriptionId());
        } else {
          // Unlike the full mapping, the original resources are not deleted here.
          billableResources.forEach(
                  billableResource -> {
                    CreateBillableResource createBillableResourceRequest =
                            new CreateBillableResource(billableResource.getResourceType(), billableResource.getResourceId());
                    billableResourceService.create(newContract.getId(), createBillableResourceRequest);
                    log.info("New Billable resource :{} has been created: {}", billableResource);
                  });
          return ResponseEntity.ok(SUCCESS);
        }

      }
    }
    return ResponseEntity.ok(SUCCESS);
  }

  // True when some provider contract's product id equals this request's subscription id and its
  // status is active or pending activation. For example, request id 42 matches a contract with
  // productId "42" in PENDING_FOR_ACTIVATION, but not one with productId "42" in NO_SUBSCRIPTION.
  private boolean isContractActive(
      Set<Contract> contractList,
      NetSuiteSubscription subscriptionRequest) {
    String subscriptionIdFromRequest = String.valueOf(subscriptionRequest.getSubscription().getId());

    boolean activeSubscriptionExist =
        contractList.stream()
            .filter(
                contract ->
                    contract.getProductId().equals(subscriptionIdFromRequest)
                        && (contract.getStatus() == Status.ACTIVE_SUBSCRIPTION
                            || contract.getStatus() == Status.PENDING_FOR_ACTIVATION)
                        && contract.getProvider() == Provider.SUITEBILLING)
            .findAny()
            .isPresent();

    if (activeSubscriptionExist) {
      log.debug("Received duplicate subscription request. This subscription is already active. "
              + "nfSubscriptionId: {}, subscriptionId: {}",
              subscriptionRequest.getSubscription().getNfSubscriptionId(),
              subscriptionIdFromRequest);
      return true;
    } else {
      log.debug("New subscription request received. subscriptionId: {}",
          subscriptionIdFromRequest);
      return false;
    }
  }

    // Same status and provider test as isContractActive, but without comparing product ids.
    // Because callers run it after isContractActive returned false, a true result means the active
    // or pending contract belongs to a different subscription.
    private boolean isNewSubscriptionOnExistingAccount(
            Set<Contract> contractList,
            NetSuiteSubscription subscriptionRequest) {

        String subscriptionIdFromRequest = String.valueOf(subscriptionRequest.getSubscription().getId());
        boolean newSubscriptionOnExistAccount =
                contractList.stream()
                        .filter(
                                contract ->
                                        (contract.getStatus() == Status.ACTIVE_SUBSCRIPTION
                                                || contract.getStatus() == Status.PENDING_FOR_ACTIVATION)
                                                && contract.getProvider() == Provider.SUITEBILLING)
                        .findAny()
                        .isPresent();

        if(newSubscriptionOnExistAccount) {
            log.debug("Received new subscription request on existing account. "
                            + "New subscription request details. nfSubscriptionId: {}, subscriptionId: {}",
                    subscriptionRequest.getSubscription().getNfSubscriptionId(),
                    subscriptionIdFromRequest);
            return true;
        } else {
            log.debug("New subscription request received. subscriptionId: {}",
                    subscriptionIdFromRequest);
            return false;
        }
    }

  // True when any contract from this provider exists, whatever its status. The edit path uses it
  // to decide whether full mapping is needed.
  private boolean isNetSuiteContractExist(
      Set<Contract> contractList,
      NetSuiteSubscription subscriptionRequest) {

    boolean existingNetSuiteSubscription =
        contractList.stream().filter(contract -> contract.getProvider() == Provider.SUITEBILLING).findAny()
            .isPresent();

    if (existingNetSuiteSubscription) {
      log.debug(
              "Already NetSuite Subscription present in MOP Billing. nfSubscriptionId:{} and subscriptionId:{}",
              subscriptionRequest.getSubscription().getNfSubscriptionId(),
              subscriptionRequest.getSubscription().getId());
      return true;
    }
    return false;
  }

  // Builds a pipe-delimited table, with each value in backticks, from the subscription's fields
  // and logs it as a warning. It returns true so the caller stops processing. For example, action
  // "" with status "TERMINATED" returns true, while action "close" in lower case with status
  // "ACTIVE" returns false.
  private boolean logInactiveSubscriptionStatus(
      String chanageOrderAction, String status, Subscription subscription) {
    if (EVENT_ACTIONS.contains(chanageOrderAction)
        || SUBSCRIPTION_STATUSES.contains(status)) {
      StringBuilder alertMessage = new StringBuilder();
      alertMessage.append("Action Required on Subscription\n");
      alertMessage.append(String.format("|Subscription Id| `%s` |\n", subscription.getId()));
      alertMessage.append(
          String.format("|Subscription Status| `%s` |\n", subscription.getBillingSubscriptionStatus()));
      alertMessage.append(
          String.format("|MOP Billing Account Id| `%s` |\n", subscription.getNfSubscriptionId()));
      alertMessage.append(String.format("|Action| `%s` |\n", chanageOrderAction));
      alertMessage.append(String.format("|Last Modified Date| `%s` |\n", subscription.getLastModifiedDate()));
      alertMessage.append(String.format("|Start Date| `%s` |\n", subscription.getStartDate()));
      alertMessage.append(String.format("|End Date| `%s` |\n", subscription.getEndDate()));
      alertMessage.append(String.format("|Billing Cycle| `%s` |\n", subscription.getBillingCyle()));
      alertMessage.append(String.format("|Billing Frequency| `%s` |\n", subscription.getFrequency()));
      alertMessage.append(String.format("|Billing Account Id| `%s` |\n", subscription.getBillingAccountId()));
      alertMessage.append(String.format("|Billing Customer Id| `%s` |\n", subscription.getCustomerId()));

      log.warn("Subscription webhook: Attention required on billing subscription:{}", alertMessage);
      return true;
    }
    return false;
  }

  // Turns null into an empty string so the immutable set lookups never receive null.
  private String getOrEmpty(String value) {
    return value != null ? value : "";
  }
}
