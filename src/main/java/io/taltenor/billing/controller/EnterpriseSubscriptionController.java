/*
 * Exposes REST endpoints for enterprise subscriptions: create, read, list, paged list, update,
 * state change, delete, and invoice read and download. Most endpoints follow the same chain. The
 * subscription id resolves to a local contract, and that lookup also checks the account is in
 * Enterprise billing mode. Access is then checked against the contract's account, the plan's
 * SubscriptionConfig is loaded by the contract's product name, and the live subscription is
 * fetched from enterpriseSubscriptionService with that config. Writes then go to the subscription
 * service and afterwards to contractService, so the local contract is only changed once the
 * subscription call has returned a result. The nested request types carry the create and update
 * bodies that the private validators check before anything is sent.
 */
package io.taltenor.billing.controller;

import com.chargebee.models.Card;
import com.chargebee.models.enums.AutoCollection;
import com.chargebee.models.enums.DispositionType;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.account.FindAccount;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.invoice.Invoice;
import io.taltenor.billing.domain.invoice.InvoiceDownload;
import io.taltenor.billing.domain.invoice.InvoiceService;
import io.taltenor.billing.domain.paymentprofile.PaymentProfile;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.BillingCycle;
import io.taltenor.billing.domain.subscription.CancelSubscription;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.ModifySubscriptionState;
import io.taltenor.billing.domain.subscription.PauseSubscription;
import io.taltenor.billing.domain.subscription.ResumeSubscription;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.domain.subscription.SubscriptionItems;
import io.taltenor.billing.domain.subscription.SubscriptionResumeMode;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.DataNotFoundException;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;
import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.methodOn;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
public class EnterpriseSubscriptionController extends SubscriptionControllerBase {
    /**
     * Shared not-found message for get, update and state change, which throw DataNotFoundException
     * with it; delete builds the same text inline but throws IllegalArgumentException instead.
     */
    private static final String SUBSCRIPTION_NOT_FOUND_ERROR_MSG = "Subscription not found for id : %s";

    private final AccountService accountService;
    private final ContractService contractService;
    private final SubscriptionConfigService subscriptionConfigService;
    private final PaymentProfileService paymentProfileService;
    private final EnterpriseSubscriptionService enterpriseSubscriptionService;
    private final InvoiceService invoiceService;
    private final AuthUtilService authUtilService;

    @Autowired
    public EnterpriseSubscriptionController(SubscriptionConfigService subscriptionConfigService,
                                            EnterpriseSubscriptionService enterpriseSubscriptionService,
                                            AccountService accountService,
                                            ContractService contractService,
                                            PaymentProfileService paymentProfileService,
                                            InvoiceService invoiceService,
                                            AuthUtilService authUtilService) {
        // The base class gets the contract and subscription services too; the state-change helpers
        // called from modifyEnterpriseSubscriptionState come from SubscriptionControllerBase.
        super(contractService, enterpriseSubscriptionService);
        this.accountService = accountService;
        this.contractService = contractService;
        this.subscriptionConfigService = subscriptionConfigService;
        this.paymentProfileService = paymentProfileService;
        this.enterpriseSubscriptionService = enterpriseSubscriptionService;
        this.invoiceService = invoiceService;
        this.authUtilService = authUtilService;
    }

    /**
     * Creates a subscription for the plan named by the planId query parameter, not the body's
     * planId field. The steps run in this order: check the payer/payee hierarchy, check create
     * access for the payer, load the plan config, find the payer's contract that has a provider
     * id, validate the request, create the subscription, and finally create or update a local
     * contract. Any failure before the create call leaves both the provider and the contracts
     * untouched.
     */
    @PostMapping(value = "/enterprise-subscriptions", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public Subscription createSubscription(@RequestParam(name = "planId") String enterprisePlanId, @Valid @RequestBody CreateSubscription createSubscription) {
        // A holder object is needed because the lambda inside validateBillingAccountHierarchy
        // cannot assign a local variable; it is set to true only when the paid-for account is a
        // direct child of the payer.
        AtomicBoolean isSubscriptionForChildAccount = new AtomicBoolean(false);
        validateBillingAccountHierarchy(createSubscription, isSubscriptionForChildAccount);
        // Validate Subscription Create API Access
        authUtilService.validateEnterpriseSubscriptionCreate(createSubscription.getPaidByBillingAccountId() != null ? UUID.fromString(createSubscription.getPaidByBillingAccountId()) : null);

        log.info("Subscription create request: {}, start date : {}", createSubscription, createSubscription.getStartDate());
        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(enterprisePlanId, ChargebeePlan.PlanType.Enterprise);
        // The two-argument findContract(id, true) is the same form the listing code uses when
        // cancelled contracts are excluded. The first contract the stream yields with a non-empty
        // provider id is used, and that provider id serves below both as the payment profile id
        // and as the provider-side customer for the new subscription.
        Optional<Contract> contract = contractService.findContract(
                UUID.fromString(createSubscription.getPaidByBillingAccountId()), true
        ).stream().filter(cntrct -> StringUtils.hasLength(cntrct.getProviderId())).findFirst();

        if (contract.isEmpty()) {
            throw new IllegalArgumentException(String.format("Could not find valid contract for the billing account id : %s, which pays or the subscription", createSubscription.getPaidByBillingAccountId()));
        }

        // The contract's product name is passed only for error messages; the provider id is the
        // payment profile that gets checked and may have auto-collection switched off.
        validateCreateSubscriptionRequest(contract.get().getProductName(), contract.get().getProviderId(), createSubscription, subscriptionConfig);
        Optional<Subscription> subscription = enterpriseSubscriptionService.createEnterpriseSubscription(contract.get().getProviderId(), createSubscription, subscriptionConfig);
        if (subscription.isEmpty()) {
            throw new IllegalStateException("Subscription could not be created");
        }

        // Child-account path: the subscription is billed to the payer's provider customer, but a
        // new contract is recorded for the paid-for account, and the method returns early so the
        // payer's contract is left as it was.
        if (isSubscriptionForChildAccount.get()) {
            log.info("Creating new contract for billing account : {} which is paid by billing account : {}", createSubscription.getPaidForBillingAccountId(), createSubscription.getPaidByBillingAccountId());
            contractService.createContract(UUID.fromString(createSubscription.getPaidForBillingAccountId()), Provider.CHARGEBEE, contract.get().getProviderId(), subscription.get().getId(), enterprisePlanId, Status.ACTIVE_SUBSCRIPTION);
            log.info("Subscription with id : {} created successfully for billing account id : {}", subscription.get().getId(), createSubscription.getPaidForBillingAccountId());
            return subscription.get();
        }

        // A payer contract that already holds a subscription id in productId is not overwritten; a
        // second contract is created instead. A contract with a null, empty or blank productId is
        // updated in place with the new customer id, subscription id, plan and ACTIVE_SUBSCRIPTION
        // status.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(contract.get().getProductId()) && !org.apache.commons.lang3.StringUtils.isBlank(contract.get().getProductId())) {
            log.info("Creating contract : {} for billing account : {} with subscription id : {}", contract.get().getId(), createSubscription.getPaidByBillingAccountId(), subscription.get().getId());
            contractService.createContract(UUID.fromString(createSubscription.getPaidByBillingAccountId()), Provider.CHARGEBEE, contract.get().getProviderId(), subscription.get().getId(), enterprisePlanId, Status.ACTIVE_SUBSCRIPTION);
        } else {
            log.info("Updating contract : {} for billing account : {} with subscription id : {}", contract.get().getId(), createSubscription.getPaidByBillingAccountId(), subscription.get().getId());
            contractService.updateContract(contract.get(), new ContractController.UpdateContractCommand(subscription.get().getCustomer_id(), subscription.get().getId(), enterprisePlanId, Status.ACTIVE_SUBSCRIPTION));
        }
       log.info("Subscription with id : {} created successfully for billing account id : {}", subscription.get().getId(), createSubscription.getPaidByBillingAccountId());
       return subscription.get();
    }

    /**
     * Nothing is checked when paid-for and paid-by ids are equal strings. Otherwise the paid-for
     * account is loaded and its parent id, as text, must equal the paid-by id. Because the
     * comparison is on strings, the payer id must be in the lowercase form that UUID.toString
     * produces. When the paid-for account is not found, nothing is thrown and the flag stays
     * false, so creation continues down the payer's own-contract path.
     */
    protected void validateBillingAccountHierarchy(CreateSubscription createSubscription, AtomicBoolean isSubscriptionForChildAccount) {
        if (! createSubscription.getPaidForBillingAccountId().equals(createSubscription.getPaidByBillingAccountId())) {
            accountService.getAccountById(UUID.fromString(createSubscription.getPaidForBillingAccountId())).ifPresent(account -> {
                if (! (account.getParentId() != null && account.getParentId().toString().equals(createSubscription.getPaidByBillingAccountId()))) {
                    throw new IllegalArgumentException(String.format("Paid-by billing account with id %s should be parent account of billing account with id %s",
                            createSubscription.getPaidByBillingAccountId(), createSubscription.getPaidForBillingAccountId()));
                } else {
                    isSubscriptionForChildAccount.set(true);
                }
            });
        }
    }

    /**
     * Reads one subscription. The contract lookup runs first, so an unknown id or a non-Enterprise
     * account fails before any access check or provider call.
     */
    @GetMapping(value = "/enterprise-subscriptions/{subscriptionId}", produces = APPLICATION_JSON_VALUE)
    public Subscription getEnterpriseSubscription(@NotNull @PathVariable String subscriptionId) {
        Contract contract = getContractBySubscriptionId(subscriptionId, false);

        // Validate Subscription Get API Access
        authUtilService.validateEnterpriseSubscriptionRead(contract.getAccountId());

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.Enterprise);
        Optional<Subscription> subscription = enterpriseSubscriptionService.getSubscription(subscriptionId, subscriptionConfig);
        if (subscription.isEmpty()) {
            throw new DataNotFoundException(String.format(SUBSCRIPTION_NOT_FOUND_ERROR_MSG, subscriptionId));
        }
        return subscription.get();
    }

    /**
     * Routes by which parameters are present. With neither parameter, it returns an empty set.
     * With only billingAccountId, it returns that account's own subscriptions. When
     * paymentProfileId is given, it takes precedence even if billingAccountId is also set. The
     * profile's billing account is then used, and its direct child accounts are included.
     */
    @GetMapping(value = "/enterprise-subscriptions", produces = APPLICATION_JSON_VALUE)
    public Set<Subscription> findEnterpriseSubscription(@RequestParam(value = "billingAccountId", required = false) UUID billingAccountId,
                                                        @RequestParam(value = "paymentProfileId", required = false) String paymentProfileId,
                                                        @RequestParam(value = "includeCancelled", required = false, defaultValue = "false") boolean includeCancelled) {
        if (billingAccountId == null && com.mysql.cj.util.StringUtils.isNullOrEmpty(paymentProfileId)) {
            return Collections.emptySet();
        } else if (com.mysql.cj.util.StringUtils.isNullOrEmpty(paymentProfileId)) {
            return getEnterpriseSubscriptionByBillingAccount(billingAccountId, false, includeCancelled);
        } else {
            Optional<PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(paymentProfileId);
            if (paymentProfile.isEmpty()) {
                throw new DataNotFoundException(String.format("Payment profile not found : %s", paymentProfileId));
            }

            // Get the parent account id associated with payment profile
            UUID parentBillingAccountID = paymentProfile.get().getCf_billing_account_id() != null ? UUID.fromString(paymentProfile.get().getCf_billing_account_id()) : null;
            // A profile with no billing account link is treated as a broken provider state, not a
            // not-found. A value that is not a UUID fails earlier, in UUID.fromString.
            if (Objects.isNull(parentBillingAccountID)) {
                throw new IllegalStateException(String.format("Payment profile : %s does not have valid billing account associated in provider system", paymentProfileId));
            } else {
                return getEnterpriseSubscriptionByBillingAccount(parentBillingAccountID, true, includeCancelled);
            }
        }
    }

    /**
     * This variant is chosen over the unpaged one only when the request carries the header
     * List-Mode=page. It needs read-all access rather than per-account access.
     */
    @GetMapping(value = "/enterprise-subscriptions", headers = "List-Mode=page", produces = APPLICATION_JSON_VALUE)
    public Page<Subscription> findEnterpriseSubscription(@RequestParam("planId") String planId,
                                                         @RequestParam(value = "includeCancelled", required = false, defaultValue = "false") boolean includeCancelled,
                                                         Pageable pageable) {
        // Authorize subscription access
        authUtilService.validateEnterpriseSubscriptionReadAll();
        
        Page<Contract> contracts = contractService.listContracts(planId, includeCancelled, pageable);
        List<Subscription> enterpriseSubscriptionByPlan = findEnterpriseSubscriptionByPlan(planId, contracts.getContent());
        // The page keeps the contracts' paging and total. This lines up because
        // findEnterpriseSubscriptionByPlan returns exactly one entry per contract on the page.
        return new PageImpl<>(enterpriseSubscriptionByPlan, contracts.getPageable(), contracts.getTotalElements());
    }

    private List<Subscription> findEnterpriseSubscriptionByPlan(String planId, Collection<Contract> contracts) {
        List<Subscription> subscriptions = new ArrayList<>();
        if (CollectionUtils.isEmpty(contracts)) {
            return subscriptions;
        }

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(planId, ChargebeePlan.PlanType.Enterprise);
        return contracts.stream()
                .map(contract -> {
                    Optional<Subscription> optionalSubscription = enterpriseSubscriptionService.getSubscription(contract.getProductId(), subscriptionConfig);
                    // Fall back to a placeholder with unknown status built from the contract
                    return optionalSubscription.orElseGet(() ->
                            new Subscription(
                                    contract.getProductId(),
                                    contract.getProductName(),
                                    contract.getProviderId(),
                                    contract.getAccountId().toString(),
                                    null,
                                    null,
                                    null,
                                    "_UNKNOWN",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    true
                            )
                    );
                }).collect(Collectors.toList());

    }

    /**
     * Update flow: resolve the contract, check update access, load the config by the contract's
     * product name, and fetch the current subscription. The request is validated against that
     * current state before the update is sent. An empty result from the service becomes an
     * IllegalStateException.
     */
    @PutMapping(value = "/enterprise-subscriptions/{subscriptionId}", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public Subscription updateEnterpriseSubscription(@NotNull @PathVariable String subscriptionId, @Valid @RequestBody UpdateSubscription updateSubscriptionCommand) {
        log.info("Subscription update request: {}", updateSubscriptionCommand);
        Contract contract = getContractBySubscriptionId(subscriptionId, false);

        // Validate Update Subscription API Access
        authUtilService.validateEnterpriseSubscriptionUpdate(contract.getAccountId());

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.Enterprise);
        Optional<Subscription> subscription = enterpriseSubscriptionService.getSubscription(subscriptionId, subscriptionConfig);
        if (subscription.isEmpty()) {
            throw new DataNotFoundException(String.format(SUBSCRIPTION_NOT_FOUND_ERROR_MSG, subscriptionId));
        }
        // Validation can itself turn off auto-collection for the customer, so that change may
        // already be applied when the update call later fails.
        validateUpdateSubscriptionRequest(subscription.get(), updateSubscriptionCommand);

        subscription = enterpriseSubscriptionService.updateEnterpriseSubscription(subscription.get(), updateSubscriptionCommand, subscriptionConfig);
        if (subscription.isEmpty()) throw new IllegalStateException("Subscription could not be updated");
        log.info("Subscription with id : {} updated successfully", subscription.get().getId());
        return subscription.get();
    }

    /**
     * Changes the lifecycle state of a subscription after the same contract, access, config and
     * fetch steps as update. The body is cast to the command subtype that matches its target
     * state. The deserialized object must therefore be CancelSubscription for CANCELLED,
     * ResumeSubscription for ACTIVE and PauseSubscription for PAUSED, or the cast fails.
     */
    @PutMapping(value = "/enterprise-subscriptions/{subscriptionId}/states", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public Subscription modifyEnterpriseSubscriptionState(@NotNull @PathVariable String subscriptionId, @Valid @RequestBody ModifySubscriptionState modifySubscriptionStateCommand) {
        Contract contract = getContractBySubscriptionId(subscriptionId, false);

        // Validate Update Subscription API Access
        authUtilService.validateEnterpriseSubscriptionUpdate(contract.getAccountId());

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.Enterprise);
        Optional<Subscription> subscription = enterpriseSubscriptionService.getSubscription(subscriptionId, subscriptionConfig);
        if (subscription.isEmpty()) {
            throw new DataNotFoundException(String.format(SUBSCRIPTION_NOT_FOUND_ERROR_MSG, subscriptionId));
        }

        switch (modifySubscriptionStateCommand.getTargetState()) {
            case CANCELLED:
                return cancelSubscription(contract, subscriptionConfig, subscription.get(), (CancelSubscription) modifySubscriptionStateCommand);
            case ACTIVE:
                ResumeSubscription subscriptionResume = (ResumeSubscription) modifySubscriptionStateCommand;
                // For ACTIVE, the resume mode picks the action. A null mode only removes a
                // scheduled cancellation. REMOVE_SCHEDULED_PAUSE only removes a scheduled pause.
                // Any other mode performs a real resume, which also receives the contract.
                if (subscriptionResume.getResumeMode() == null) {
                    return removeSubscriptionCancellationSchedule(subscriptionConfig, subscription.get(), modifySubscriptionStateCommand.getTargetState());
                } else if (SubscriptionResumeMode.REMOVE_SCHEDULED_PAUSE.equals(subscriptionResume.getResumeMode())) {
                    return removeSubscriptionPauseSchedule(subscriptionConfig, subscription.get(), modifySubscriptionStateCommand.getTargetState());
                } else
                    return resumeSubscription(contract, subscriptionConfig, subscription.get(), subscriptionResume);
            case PAUSED:
                return pauseSubscription(contract, subscriptionConfig, subscription.get(), (PauseSubscription) modifySubscriptionStateCommand);
            default:
                throw new IllegalArgumentException(String.format("Unsupported state change command received, %s", modifySubscriptionStateCommand));
        }
    }

    /**
     * Deletes at the provider first. The local contract is moved to CANCELLED_NON_USAGE only after
     * the provider returns the deleted subscription, so a failed delete leaves the contract
     * unchanged.
     */
    @DeleteMapping(value = "/enterprise-subscriptions/{subscriptionId}", produces = APPLICATION_JSON_VALUE)
    public Subscription deleteEnterpriseSubscription(@NotNull @PathVariable String subscriptionId) {
        log.info("Subscription delete request for id: {}", subscriptionId);
        Contract contract = getContractBySubscriptionId(subscriptionId, false);

        // Validate Delete Subscription API Access
        authUtilService.validateEnterpriseSubscriptionDelete(contract.getAccountId());

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.Enterprise);
        Optional<Subscription> subscription = enterpriseSubscriptionService.getSubscription(subscriptionId, subscriptionConfig);
        if (subscription.isEmpty()) {
            throw new IllegalArgumentException(String.format("Subscription not found for id : %s", subscriptionId));
        }

        subscription = enterpriseSubscriptionService.deleteSubscription(subscription.get().getId(), subscriptionConfig);
        if (subscription.isEmpty()) throw new IllegalStateException("Subscription could not be deleted");
        log.info("Subscription with id : {} deleted successfully", subscription.get().getId());

        contractService.manageContractStateChange(contract, false, Status.CANCELLED_NON_USAGE, true);
        return subscription.get();
    }

    /**
     * Lists up to limit invoices for the subscription, with a default of 5 and a minimum of 1. No
     * invoices yields an empty list rather than a not-found error.
     */
    @GetMapping(value = "/enterprise-subscriptions/{subscriptionId}/invoices", produces = APPLICATION_JSON_VALUE)
    public List<Invoice> findInvoice(@NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
                                     @NotNull @Min(value = 1, message = "limit must be greater than or equal to 1") @RequestParam(name = "limit", defaultValue = "5", required = false) Integer noOfInvoices) {
        Contract enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);

        // Authorize Account for getting invoices
        authUtilService.validateEnterpriseSubscriptionRead(enterpriseSubscriptionContract.getAccountId());

        List<Invoice> invoices = invoiceService.find(enterpriseSubscriptionId, noOfInvoices);
        if (CollectionUtils.isEmpty(invoices)) {
            log.info("Invoices not found for subscription id : {}", enterpriseSubscriptionId);
            return new ArrayList<>();
        }
        return invoices.stream().map(invoice -> {

            // Each invoice is rebuilt with the contract's account id as its billing account, so
            // the response names the local account whatever the provider returned.
            Invoice mappedInvoice = invoice.toBuilder()
                    .billingAccountId(enterpriseSubscriptionContract.getAccountId().toString())
                    .build();

            // methodOn records a call on a proxy of this controller, without running it, so linkTo
            // can build the URL. Each invoice gets a self link plus two download links that differ
            // only in disposition type.
            return mappedInvoice
                    .add(linkTo(methodOn(EnterpriseSubscriptionController.class).getInvoice(enterpriseSubscriptionId, mappedInvoice.getId())).withSelfRel())
                    .add(linkTo(methodOn(EnterpriseSubscriptionController.class).downloadInvoice(enterpriseSubscriptionId, mappedInvoice.getId(), DispositionType.ATTACHMENT)).withRel("pdfAttachment"))
                    .add(linkTo(methodOn(EnterpriseSubscriptionController.class).downloadInvoice(enterpriseSubscriptionId, mappedInvoice.getId(), DispositionType.INLINE)).withRel("pdfInline"));
        }).collect(Collectors.toList());
    }

    /**
     * Fetches one invoice keyed by both subscription and invoice id, so an invoice belonging to
     * another subscription comes back null and is reported as not found.
     */
    @GetMapping(value = "/enterprise-subscriptions/{subscriptionId}/invoices/{invoiceId}", produces = APPLICATION_JSON_VALUE)
    public Invoice getInvoice(@NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
                              @NotNull @PathVariable(name = "invoiceId") String invoiceId) {

        Contract enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);

        // Authorize Account for get invoice API
        authUtilService.validateEnterpriseSubscriptionRead(enterpriseSubscriptionContract.getAccountId());

        Invoice invoice = invoiceService.get(enterpriseSubscriptionId, invoiceId);
        if (invoice == null) {
            throw new DataNotFoundException(String.format("Invoice id : %s not found for subscription id : %s", invoiceId, enterpriseSubscriptionId));
        }

        return invoice.toBuilder().billingAccountId(enterpriseSubscriptionContract.getAccountId().toString()).build()
                .add(linkTo(methodOn(EnterpriseSubscriptionController.class).getInvoice(enterpriseSubscriptionId, invoice.getId())).withSelfRel())
                .add(linkTo(methodOn(EnterpriseSubscriptionController.class).downloadInvoice(enterpriseSubscriptionId, invoice.getId(), DispositionType.ATTACHMENT)).withRel("pdfAttachment"))
                .add(linkTo(methodOn(EnterpriseSubscriptionController.class).downloadInvoice(enterpriseSubscriptionId, invoice.getId(), DispositionType.INLINE)).withRel("pdfInline"));
    }

    /**
     * The lookup keyed by both ids must return non-null before the download, which takes only the
     * invoice id. This ties the download to an invoice of the named subscription, whose account
     * has passed the read check.
     */
    @GetMapping(value = "/enterprise-subscriptions/{subscriptionId}/invoice-downloads/{invoiceId}", produces = APPLICATION_JSON_VALUE)
    public InvoiceDownload downloadInvoice(@NotNull @PathVariable(name = "subscriptionId") String subscriptionId,
                                           @NotNull @PathVariable(name = "invoiceId") String invoiceId,
                                           @RequestParam(name = "downloadType") DispositionType dispositionType) {

        Contract enterpriseSubscriptionContract = getContractBySubscriptionId(subscriptionId, false);

        // Authorize Account for download invoice API
        authUtilService.validateEnterpriseSubscriptionRead(enterpriseSubscriptionContract.getAccountId());

        Invoice invoice = invoiceService.get(subscriptionId, invoiceId);
        if (invoice == null) {
            throw new DataNotFoundException(String.format("Invoice id : %s not found for subscription id : %s", invoiceId, subscriptionId));
        }
        return invoiceService.downloadInvoice(invoiceId, dispositionType);
    }

    /**
     * Every caller in this controller passes false. The two lookups differ only in the trailing
     * true flag, the same form used elsewhere when cancelled contracts are excluded. If several
     * contracts match, the first one the set's iterator yields is used. If the contract's account
     * is not found, the Enterprise billing mode check is skipped rather than failing.
     */
    protected Contract getContractBySubscriptionId(String subscriptionId, boolean includeCancelled) {
        Set<Contract> contracts = includeCancelled ? contractService.findContract(null, subscriptionId) : contractService.findContract(null, subscriptionId, true);
        if (CollectionUtils.isEmpty(contracts)) {
            throw new DataNotFoundException(String.format("Could not find a valid contract for subscription id : %s", subscriptionId));
        }

        Contract localContract = contracts.iterator().next();
        accountService.getAccountById(localContract.getAccountId()).ifPresent(account -> {
            if (!account.getBillingMode().equals(BillingMode.Enterprise)) {
                throw new IllegalStateException(String.format("The billing account :%s of the subscription id : %s, is not an ENTERPRISE account", account.getId(), subscriptionId));
            }
        });
        return localContract;
    }

    /**
     * Returns the live subscriptions behind an Enterprise account's contracts. A null id returns
     * an empty set. An account that is missing, or not in Enterprise mode, raises
     * ResourceNotFoundException in both cases. The read check covers the given account only; child
     * contracts are added after it passes.
     */
    private Set<Subscription> getEnterpriseSubscriptionByBillingAccount(UUID billingAccountId, boolean includeChildAccounts, boolean includeCancelled) {
        if (billingAccountId == null) {
            return Collections.emptySet();
        }

        Optional<Account> accountById = accountService.getAccountById(billingAccountId).filter(account -> account.getBillingMode().equals(BillingMode.Enterprise));
        if (accountById.isEmpty()) {
            throw new ResourceNotFoundException(billingAccountId);
        }

        // The contract set must be mutable, because addChildAccountIfExists adds child contracts
        // into it.
        Set<Contract> contracts = includeCancelled ? contractService.findContract(billingAccountId) : contractService.findContract(billingAccountId, true);

        // Authorize Account for get subscriptions API
        authUtilService.validateEnterpriseSubscriptionRead(billingAccountId);

        // Add child account data in case payment profile for child accounts
        if (includeChildAccounts) {
            addChildAccountIfExists(billingAccountId, includeCancelled, contracts);
        }

        // Cache subscription configs per plan
        Map<String, SubscriptionConfig> subscriptionConfigMap = new HashMap<>();
        List<Subscription> subscriptionList = new ArrayList<>();

        // Only Chargebee contracts with a subscription id in productId are used. A contract whose
        // plan config lookup throws or returns null is dropped silently, so one bad plan does not
        // fail the whole listing.
        contracts.stream()
                .filter(contract -> contract.getProductId() != null && Provider.CHARGEBEE.equals(contract.getProvider()))
                .filter(contract -> {
                    try {
                        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.Enterprise);
                        if (subscriptionConfig == null) {
                            // dont proceed if subscription config is not found for the plan
                            return false;
                        }
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }).forEach(contract -> {
                    // Update subscription config cache if key not found
                    if (subscriptionConfigMap.get(contract.getProductName()) == null) {
                        // The filter above already loaded each contract's config once, so the map
                        // only spares repeat loads here. For contracts on plans A, A and B, the
                        // filter makes three lookups and this step makes two.
                        subscriptionConfigMap.put(contract.getProductName(),
                                subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.Enterprise));
                    }

                    log.info("Fetching subscription for contract : {} for billing account id : {}",
                            contract.getId(), contract.getAccountId());
                    Optional<Subscription> subscription = enterpriseSubscriptionService.getSubscription(contract.getProductId(), subscriptionConfigMap.get(contract.getProductName()));
                    subscription.ifPresent(subscriptionList::add);
                });
        // Collecting into a HashSet removes entries that are equal under Subscription's equals,
        // for example when a parent and a child contract point at the same subscription.
        return new HashSet<>(subscriptionList);
    }

    /**
     * Only direct children are added, meaning active Enterprise accounts whose parent is the given
     * account; grandchildren are not reached. Each child's contracts use the same
     * cancelled-inclusion rule as the parent's.
     */
    private void addChildAccountIfExists(UUID billingAccountId, boolean includeCancelled, Set<Contract> contracts) {
        Set<Account> childAccounts = accountService.findAccounts(
                FindAccount.by().billingMode(BillingMode.Enterprise).parentId(billingAccountId).active(true).build());
        if (!CollectionUtils.isEmpty(childAccounts)) {
            childAccounts.forEach(childAccount -> {
                Set<Contract> childContracts = includeCancelled ? contractService.findContract(childAccount.getId()) : contractService.findContract(childAccount.getId(), true);
                if (!CollectionUtils.isEmpty(childContracts)) {
                    contracts.addAll(childContracts);
                }
            });
        }
    }
    
    /**
     * The checks run in a fixed order, and the first failure throws: status, future start date,
     * active start date, cycle count, no FIXED-to-FOREVER switch, item quantities, then payment
     * profile. The last step is not a pure check. It switches auto-collection off for the customer
     * when the card is missing or expired, before the update is sent.
     */
    private void validateUpdateSubscriptionRequest(Subscription subscription, UpdateSubscription updateSubscription) {
        validateSubscriptionStatus(subscription);
        validateSubscriptionFeatureDate(subscription, updateSubscription);
        validateActiveSubscriptionStartDate(subscription, updateSubscription);
        validateSubscriptionBillingCycleAndNumberOfCycle(updateSubscription);
        // A non-empty remaining_billing_cycles marks the current subscription as fixed-term.
        // Asking for FOREVER on it is rejected, while FOREVER to FIXED is allowed.
        if (BillingCycle.FOREVER.equals(updateSubscription.getBillingCycle()) && !com.mysql.cj.util.StringUtils.isNullOrEmpty(subscription.getRemaining_billing_cycles())) {
            throw new IllegalArgumentException("Billing cycle can be changed from FOREVER to FIXED but not reverse");
        }

        // Item units are matched case-insensitively. A FlatFee item must have quantity exactly 1,
        // so 2 is rejected, and all offending items are reported together.
        Set<SubscriptionItems> invalidSubItemQuantity = updateSubscription.getSubscriptionItems().keySet().stream().filter(subscriptionItemKey -> {
            return subscriptionItemKey.getUnit().equalsIgnoreCase("FlatFee");
        }).filter(subscriptionItemKey -> {
            Integer quantity = updateSubscription.getSubscriptionItems().get(subscriptionItemKey);
            return quantity != 1;
        }).collect(Collectors.toSet());
        if(!com.amazonaws.util.CollectionUtils.isNullOrEmpty(invalidSubItemQuantity)) {
            throw new IllegalArgumentException(String.format("Quantity of the items : %s should be 1 always", invalidSubItemQuantity));
        }

        // A PerUnit item needs a quantity of at least 1, so 0 or -3 are rejected. Items with any
        // other unit are not checked for quantity.
        Set<SubscriptionItems> invalidPerUnitSubItemQuantity = updateSubscription.getSubscriptionItems().keySet().stream()
                .filter(subscriptionItemKey -> {
                    return subscriptionItemKey.getUnit().equalsIgnoreCase("PerUnit");
                }).filter(subscriptionItemKey -> {
                    Integer quantity = updateSubscription.getSubscriptionItems().get(subscriptionItemKey);
                    return quantity < 1;
                }).collect(Collectors.toSet());
        if (!com.amazonaws.util.CollectionUtils.isNullOrEmpty(invalidPerUnitSubItemQuantity)) {
            throw new IllegalArgumentException(
                    String.format("Quantity of the items : %s should be minimum 1", invalidPerUnitSubItemQuantity));
        }

        // The subscription's customer id serves as the payment profile id. A subscription without
        // a profile is treated as an inconsistent state, not as bad input.
        Optional<PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(subscription.getCustomer_id());
        if (paymentProfile.isEmpty()) {
            throw new IllegalStateException(String.format("Invalid state, subscription : %s has no payment profile", subscription.getId()));
        } else if (paymentProfile.get().getCard() == null || Card.Status.EXPIRED.name().equals(paymentProfile.get().getCard().getStatus())) {
            // Disable auto collection if card details are not available or if card status is EXPIRED
            paymentProfileService.updateCustomerAutoCollection(subscription.getCustomer_id(), AutoCollection.OFF);
        }
    }

    private void validateSubscriptionBillingCycleAndNumberOfCycle(UpdateSubscription updateSubscription) {
        if(BillingCycle.FIXED.equals(updateSubscription.getBillingCycle()) && (updateSubscription.getNoOfCycles() == null || updateSubscription.getNoOfCycles() == 0)
                || (BillingCycle.FOREVER.equals(updateSubscription.getBillingCycle()) && updateSubscription.getNoOfCycles() != null)) {
            throw new IllegalArgumentException("Number of cycles value is mandatory if billing cycle is of type FIXED");
        }
    }

    /**
     * For ACTIVE or NON_RENEWING subscriptions, startDate must be exactly -1, meaning keep the
     * current date. Even 0, which means immediate for future subscriptions, is rejected here.
     */
    private void validateActiveSubscriptionStartDate(Subscription subscription, UpdateSubscription updateSubscription) {
        if((com.chargebee.models.Subscription.Status.ACTIVE.name().equals(subscription.getStatus()) || com.chargebee.models.Subscription.Status.NON_RENEWING.name().equals(subscription.getStatus())) &&
                updateSubscription.getStartDate() != -1) {
            throw new IllegalArgumentException(String.format("Start date cannot be updated for active/ non-renewing subscription id : %s, please set the startDate value as -1 to retain the current start date",
                    subscription.getId()));
        }
    }

    /**
     * Applies only to FUTURE subscriptions. -1 keeps the date and 0 starts immediately. Any other
     * value is epoch milliseconds and must not be earlier than now, so yesterday's millis are
     * rejected while next month's pass.
     */
    private void validateSubscriptionFeatureDate(Subscription subscription, UpdateSubscription updateSubscription) {
        if(updateSubscription.getStartDate() != -1 && updateSubscription.getStartDate() != 0 && com.chargebee.models.Subscription.Status.FUTURE.name().equals(subscription.getStatus()) &&
        Instant.ofEpochMilli(updateSubscription.getStartDate()).isBefore(Instant.now())) {
            throw new IllegalArgumentException(
                    String.format("The start date of a future dated subscription can be changed to immediate or any future date only. To retain the same start date -> set the startDate value as -1; to start immediately -> set the startDate value as 0 : %s",
                            subscription.getId()));
        }
    }

    /**
     * Status strings are compared with Chargebee enum names, so only the exact forms "FUTURE",
     * "ACTIVE" and "NON_RENEWING" may be updated; for example, a "CANCELLED" or "PAUSED"
     * subscription is refused.
     */
    private void validateSubscriptionStatus(Subscription subscription) {
        if(!(com.chargebee.models.Subscription.Status.FUTURE.name().equals(subscription.getStatus())
                || com.chargebee.models.Subscription.Status.ACTIVE.name().equals(subscription.getStatus())
                || com.chargebee.models.Subscription.Status.NON_RENEWING.name().equals(subscription.getStatus()))){
            throw new IllegalArgumentException(String.format("Update allowed only for active or non-renewing or future dated subscription; Subscription id: %s status: %s", subscription.getId(), subscription.getStatus()));
        }
    }

    /**
     * planId is used only in messages. Checks go from config support to item rules to prices, and
     * the payment profile comes last. Only that last step has a side effect: it turns
     * auto-collection off for a missing or expired card.
     */
    protected void validateCreateSubscriptionRequest(String planId, String paymentProfileId, CreateSubscription createSubscription, SubscriptionConfig subscriptionConfig) {

        if (!subscriptionConfig.getSupportedBillingFrequency().contains(createSubscription.getBillingFrequency())) {
            throw new IllegalArgumentException(String.format("Unsupported billing frequency : %s for enterprise plan : %s", createSubscription.getBillingFrequency(), planId));
        }
        if (!subscriptionConfig.getSupportedCurrency().contains(createSubscription.getCurrencyCode())) {
            throw new IllegalArgumentException(String.format("Unsupported currency : %s for enterprise plan : %s", createSubscription.getCurrencyCode(), planId));
        }
        if(BillingCycle.FIXED.equals(createSubscription.getBillingCycle()) && (createSubscription.getNoOfCycles() == null || createSubscription.getNoOfCycles() == 0)
                || (BillingCycle.FOREVER.equals(createSubscription.getBillingCycle()) && createSubscription.getNoOfCycles() != null)) {
            throw new IllegalArgumentException("Number of cycles value is mandatory if billing cycle is of type FIXED");
        }

        Set<SubscriptionItems> invalidSubItemQuantity = createSubscription.getSubscriptionItems().keySet().stream().filter(subscriptionItemKey -> {
            return subscriptionItemKey.getUnit().equalsIgnoreCase("FlatFee") && createSubscription.getSubscriptionItems().get(subscriptionItemKey) != 1;
        }).collect(Collectors.toSet());
        if(!com.amazonaws.util.CollectionUtils.isNullOrEmpty(invalidSubItemQuantity)) {
            throw new IllegalArgumentException(String.format("Quantity of the items : %s should be 1 always", invalidSubItemQuantity));
        }

        Set<SubscriptionItems> invalidPerUnitSubItemQuantity = createSubscription.getSubscriptionItems().keySet().stream().filter(subscriptionItemKey -> {
            return subscriptionItemKey.getUnit().equalsIgnoreCase("PerUnit") && createSubscription.getSubscriptionItems().get(subscriptionItemKey) < 1;
        }).collect(Collectors.toSet());
        if (!com.amazonaws.util.CollectionUtils.isNullOrEmpty(invalidPerUnitSubItemQuantity)) {
            throw new IllegalArgumentException(
                    String.format("Quantity of the items : %s should be minimum 1", invalidPerUnitSubItemQuantity));
        }

        // The base price key is currency and frequency, upper-cased with Locale.ROOT and joined by
        // an underscore. For example, "eur" and "year" give "EUR_YEAR", and that key must have a
        // non-null price in the config.
        String priceForCurrencyFrequencyKey = createSubscription.getCurrencyCode().toUpperCase(Locale.ROOT) + "_" + createSubscription.getBillingFrequency().toUpperCase(Locale.ROOT);
        if (subscriptionConfig.getBasePrice().get(priceForCurrencyFrequencyKey) == null) {
            throw new IllegalArgumentException(String.format("Price not defined for currency : %s and billing frequency : %s for enterprise plan : %s", createSubscription.getCurrencyCode(), createSubscription.getBillingFrequency(), planId));
        }

        // Every requested item id must be a key in the plan's item prices. A missing price is
        // reported as IllegalStateException, as a config gap, rather than as bad input.
        Set<SubscriptionItems> itemPricesNotDefined = createSubscription.getSubscriptionItems().keySet().stream().filter(subscriptionItem -> !subscriptionConfig.getItemPrice().containsKey(subscriptionItem.getId())).collect(Collectors.toSet());
        if (!com.amazonaws.util.CollectionUtils.isNullOrEmpty(itemPricesNotDefined)) {
            throw new IllegalStateException(String.format("Price not defined for the following plan items : %s", itemPricesNotDefined));
        }
        // paymentProfileId is the contract's provider id passed in by createSubscription. A
        // missing profile rejects the request before anything is created at the provider.
        Optional<PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(paymentProfileId);
        if (paymentProfile.isEmpty()) {
            throw new IllegalArgumentException(String.format("Valid payment profile not found for the billing account id : %s who pays for the subscription", createSubscription.getPaidByBillingAccountId()));
        } else if (paymentProfile.get().getCard() == null || Card.Status.EXPIRED.name().equals(paymentProfile.get().getCard().getStatus())) {
            // Disable auto collection if card details are not available or if card status is EXPIRED
            paymentProfileService.updateCustomerAutoCollection(paymentProfileId, AutoCollection.OFF);
        }
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class UpdateSubscription {
        String purchaseOrderNumber;

        @NotBlank
        String sapAccountId;

        @NotNull
        Integer packageCost;

        /**
         * By the validators' rules, -1 keeps the current start, 0 means start immediately (future
         * subscriptions only), and any other value is epoch milliseconds.
         */
        @NotNull
        Long startDate;

        @NotNull
        BillingCycle billingCycle;

        @Min(0) // Required for a FIXED billing cycle, must be absent for FOREVER
        Integer noOfCycles;

        /**
         * The key identifies the item by id and unit, and the value is its quantity. FlatFee items
         * must be 1 and PerUnit items at least 1; item ids must also be priced in the plan config
         * on create.
         */
        @NotNull
        Map<SubscriptionItems, Integer> subscriptionItems;

        String invoiceNotes;
    }

    /**
     * Create request body. Its own five fields are final and set through the annotated
     * constructor, while the inherited update fields are filled through setters. The Lombok
     * toString includes only these five fields, so the create log line omits items, dates and
     * cost.
     */
    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static final class CreateSubscription extends UpdateSubscription {
        /**
         * createSubscription takes the plan from the planId request parameter, not from this
         * field.
         */
        private final String planId;
        @NotNull
        private final String paidForBillingAccountId;
        @NotNull
        private final String paidByBillingAccountId;
        @NotBlank
        private final String billingFrequency;
        @NotBlank
        private final String currencyCode;

        /**
         * The property names let the JSON deserializer match body fields to constructor arguments
         * by name, which the final fields require.
         */
        @ConstructorProperties({"planId", "paidForBillingAccountId", "paidByBillingAccountId",
                "billingFrequency", "currencyCode"
        })
        public CreateSubscription(String planId, String paidForBillingAccountId, String paidByBillingAccountId, String billingFrequency, String currencyCode) {
            this.planId = planId;
            this.paidForBillingAccountId = paidForBillingAccountId;
            this.paidByBillingAccountId = paidByBillingAccountId;
            this.billingFrequency = billingFrequency;
            this.currencyCode = currencyCode;
        }
    }
}
