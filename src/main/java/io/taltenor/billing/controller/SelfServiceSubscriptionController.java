/*
 * Exposes REST endpoints for self-service subscriptions: creating one against an unassigned
 * contract, reading a subscription with its metered items and invoices, recording metered usage,
 * listing subscriptions, and changing a subscription's state. Most endpoints first resolve a local
 * Contract through validateGetContract, which looks contracts up by billing account, payment
 * profile or subscription id, keeps only those tied to a configured self-service plan, and drops
 * those the caller may not read. The contract's product name holds the plan ID and selects the
 * SubscriptionConfig that is handed to the subscription service. Several endpoints short-circuit
 * the trial and MSP plans with empty or placeholder results.
 */
package io.taltenor.billing.controller;

import com.chargebee.models.enums.DispositionType;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.invoice.Invoice;
import io.taltenor.billing.domain.invoice.InvoiceDownload;
import io.taltenor.billing.domain.invoice.InvoiceService;
import io.taltenor.billing.domain.paymentprofile.PaymentProfile;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.CancelSubscription;
import io.taltenor.billing.domain.subscription.MeteredItem;
import io.taltenor.billing.domain.subscription.MeteredItemUsage;
import io.taltenor.billing.domain.subscription.ModifySubscriptionState;
import io.taltenor.billing.domain.subscription.PauseSubscription;
import io.taltenor.billing.domain.subscription.ResumeSubscription;
import io.taltenor.billing.domain.subscription.SelfServiceSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.domain.subscription.SubscriptionResumeMode;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.DataNotFoundException;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Validated
public class SelfServiceSubscriptionController extends SubscriptionControllerBase {

    /**
     * Format template whose single %s is filled with the requested subscription id.
     */
    private static final String SUBSCRIPTION_NOT_FOUND_ERROR_MSG = "Subscription not found for id : %s";

    /**
     * Also handed to the base class; used here for contract lookups, paged listing and the
     * post-create contract update.
     */
    private final ContractService contractService;
    private final SubscriptionConfigService subscriptionConfigService;
    private final PaymentProfileService paymentProfileService;
    /**
     * Kept both here and in the base class; performs the provider-side reads, creation and usage
     * calls, and receives either a SubscriptionConfig or, for trial and MSP plans, null.
     */
    private final SelfServiceSubscriptionService selfServiceSubscriptionService;
    private final InvoiceService invoiceService;
    /**
     * Throws PermissionDeniedException when the caller lacks the requested access; some call sites
     * catch it to filter results instead of failing the request.
     */
    private final AuthUtilService authUtilService;

    // Plan IDs of the trial and MSP plans.
    private static final String TRIAL_PLAN = "Taltenor-Trial";
    private static final String MSP_PLAN = "Taltenor-MSP";

    @Autowired
    public SelfServiceSubscriptionController(SelfServiceSubscriptionService selfServiceSubscriptionService, ContractService contractService,
                                             SubscriptionConfigService subscriptionConfigService, PaymentProfileService paymentProfileService,
                                             InvoiceService invoiceService, AuthUtilService authUtilService) {
        // The base class receives the contract and subscription services so its state-change
        // helpers, called from modifySelfServiceSubscriptionState, can use them.
        super(contractService, selfServiceSubscriptionService);
        this.contractService = contractService;
        this.subscriptionConfigService = subscriptionConfigService;
        this.paymentProfileService = paymentProfileService;
        this.selfServiceSubscriptionService = selfServiceSubscriptionService;
        this.invoiceService = invoiceService;
        this.authUtilService = authUtilService;
    }

    @PostMapping(value = "/self-service-subscriptions", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public Subscription createSubscription(@RequestParam(name = "planId") String selfServicePlanId,
                                           @Valid @RequestBody CreateSubscription createSubscription) {
        // Authorization happens before anything is logged or looked up. A billingAccountId that is
        // not a valid UUID makes UUID.fromString throw IllegalArgumentException.
        authUtilService.validateSelfServiceSubscriptionCreate(createSubscription.getBillingAccountId() != null ? UUID.fromString(createSubscription.getBillingAccountId()) : null);

        log.info("Self-Service Subscription create request : {}", createSubscription);

        // Load the plan config before looking up the contract.
        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(selfServicePlanId, ChargebeePlan.PlanType.SelfService);
        log.info("Self-Service Subscription config : {}", subscriptionConfig.toString());

        // Passing the plan id switches validateGetContract to its "unassigned" filter: it keeps
        // only contracts found by payment profile that have no product id and no product name yet,
        // and only when the plan exists in the self-service config map. The first such contract is
        // used.
        Contract contract = validateGetContract(selfServicePlanId, createSubscription.getPaymentProfileId(), ContractFindIdType.PAYMENT_PROFILE_ID, false).iterator().next();

        // The contract's provider id is used as the payment profile key, so the profile belongs to
        // the contract rather than being taken straight from the request.
        Optional<PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(contract.getProviderId());

        if (paymentProfile.isEmpty()) {
            throw new IllegalArgumentException(String.format("Valid payment profile not found for the billing account id : %s",
                createSubscription.getBillingAccountId()
            ));
        }

        // An empty result from the service is turned into IllegalStateException below, so the
        // contract is updated only after a subscription actually exists.
        Optional<Subscription> subscription = selfServiceSubscriptionService.createSelfServiceSubscription(contract, paymentProfile.get(), createSubscription,
                subscriptionConfig);

        if (subscription.isEmpty()) {
            throw new IllegalStateException("Subscription could not be created");
        }

        // Records the payment profile, new subscription id and plan id on the contract and marks
        // it ACTIVE_SUBSCRIPTION; subscription-id lookups in the other endpoints depend on this
        // step.
        contractService.updateContract(contract, new ContractController.UpdateContractCommand(
            paymentProfile.get().getId(),
            subscription.get().getId(),
            selfServicePlanId,
            Status.ACTIVE_SUBSCRIPTION
        ));

        log.info("Subscription with id : {} created successfully for billing account id : {}",
            subscription.get().getId(), createSubscription.getBillingAccountId());

        return subscription.get();
    }

    @GetMapping(value = "/self-service-subscriptions/{subscriptionId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Subscription getSelfServiceSubscription(@NotNull @PathVariable String subscriptionId) {
        // A null plan id selects the "assigned" filter: contracts with a product id whose product
        // name is a configured self-service plan; cancelled contracts are excluded.
        Contract contract = validateGetContract(null, subscriptionId, ContractFindIdType.SUBSCRIPTION_ID, false).iterator().next();

        // Read access is checked against the contract's billing account, not against anything in
        // the path.
        authUtilService.validateSelfServiceSubscriptionRead(contract.getAccountId());

        // The contract's product name is the plan ID, which is why it is used as the config key.
        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.SelfService);

        Optional<Subscription> subscription = selfServiceSubscriptionService.getSubscription(subscriptionId, subscriptionConfig);
        if (subscription.isEmpty()) {
            throw new DataNotFoundException(String.format(SUBSCRIPTION_NOT_FOUND_ERROR_MSG, subscriptionId));
        }

        return subscription.get();
    }

    @GetMapping(value = "/self-service-subscriptions/{subscriptionId}/metered-items", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<MeteredItem> getSelfServiceSubscriptionMeteredItems(@NotNull @PathVariable String subscriptionId) {
        // Contract resolution already dropped contracts the caller cannot read, so the trial and
        // MSP short-circuit below never returns data for an unreadable account.
        Contract contract = validateGetContract(null, subscriptionId, ContractFindIdType.SUBSCRIPTION_ID, false).iterator().next();

        // Return empty for trial and MSP subs.
        if (TRIAL_PLAN.equals(contract.getProductName()) || MSP_PLAN.equals(contract.getProductName())) {
            return Collections.emptyList();
        }

        // Metered items exist only for paid self-service plans, so this check and the config
        // lookup run only past the trial and MSP branch.
        authUtilService.validateSelfServiceSubscriptionRead(contract.getAccountId());

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.SelfService);

        return selfServiceSubscriptionService.getSubscriptionMeteredItems(subscriptionId, subscriptionConfig);
    }

    @GetMapping(value = "/self-service-subscriptions/{subscriptionId}/invoices", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<Invoice> getSelfServiceSubscriptionInvoices(@NotNull @PathVariable String subscriptionId,
                                                            @NotNull @Min(value = 1, message = "limit must be greater than or equal to 1") @RequestParam(name = "limit", required = false, defaultValue = "5") Integer noOfInvoices) {
        Contract contract = validateGetContract(null, subscriptionId, ContractFindIdType.SUBSCRIPTION_ID, false).iterator().next();

        // Return empty for trial and MSP subs.
        if (TRIAL_PLAN.equals(contract.getProductName()) || MSP_PLAN.equals(contract.getProductName())) {
            return Collections.emptyList();
        }

        authUtilService.validateSelfServiceSubscriptionRead(contract.getAccountId());

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.SelfService);

        // Confirms the subscription exists with the provider before invoices are queried, so an
        // unknown subscription yields DataNotFoundException instead of an empty list.
        Optional<Subscription> subscription = selfServiceSubscriptionService.getSubscription(subscriptionId, subscriptionConfig);
        if (subscription.isEmpty()) {
            throw new DataNotFoundException(String.format(SUBSCRIPTION_NOT_FOUND_ERROR_MSG, subscriptionId));
        }

        // Asks the invoice service for at most noOfInvoices invoices for this subscription.
        List<Invoice> invoices = invoiceService.find(subscriptionId, noOfInvoices);

        if (CollectionUtils.isEmpty(invoices)) {
            log.info("Invoices not found for subscription id : {}", subscriptionId);
            // Returns a fresh mutable list rather than the possibly null or immutable result from
            // the service.
            return new ArrayList<>();
        }

        return invoices.stream()
            .map(invoice -> {
                // toBuilder creates a copy carrying the contract's billing account id, so the
                // returned invoice says which account it belongs to.
                Invoice mappedInvoice = invoice.toBuilder()
                    .billingAccountId(contract.getAccountId().toString())
                    .build();
                log.info("adding link");
                // methodOn records a proxy call instead of running the handler, and linkTo turns
                // that call into a URL. Each invoice gets three links: self to getInvoice, plus
                // pdfAttachment and pdfInline pointing at downloadInvoice with the ATTACHMENT and
                // INLINE dispositions.
                mappedInvoice.add(WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(SelfServiceSubscriptionController.class).getInvoice(subscriptionId, mappedInvoice.getId())).withSelfRel())
                    .add(WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(SelfServiceSubscriptionController.class).downloadInvoice(subscriptionId, mappedInvoice.getId(), DispositionType.ATTACHMENT)).withRel("pdfAttachment"))
                    .add(WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(SelfServiceSubscriptionController.class).downloadInvoice(subscriptionId, mappedInvoice.getId(), DispositionType.INLINE)).withRel("pdfInline"));
                return mappedInvoice;
            }).collect(Collectors.toList());
    }

    @GetMapping(value = "/self-service-subscriptions/{subscriptionId}/invoices/{invoiceId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Invoice getInvoice(@NotNull @PathVariable(name = "subscriptionId") String subscriptionId,
                              @NotNull @PathVariable(name = "invoiceId") String invoiceId) {
        Contract contract = validateGetContract(null, subscriptionId, ContractFindIdType.SUBSCRIPTION_ID, false).iterator().next();

        // Return empty for trial and MSP subs.
        if (TRIAL_PLAN.equals(contract.getProductName()) || MSP_PLAN.equals(contract.getProductName())) {
            // Trial and MSP subscriptions have no invoices, so an empty Invoice is returned
            // instead of a 404.
            return Invoice.builder().build();
        }

        authUtilService.validateSelfServiceSubscriptionRead(contract.getAccountId());

        // A null result means the invoice does not belong to this subscription or does not exist;
        // both become DataNotFoundException.
        Invoice invoice = invoiceService.get(subscriptionId, invoiceId);
        if (invoice == null) {
            throw new DataNotFoundException(String.format("Invoice id : %s not found for subscription id : %s", invoiceId, subscriptionId));
        }

        invoice = invoice.toBuilder().billingAccountId(contract.getAccountId().toString()).build();
        // Adds the same three links as the invoice list, so a single invoice and a listed invoice
        // have the same shape.
        invoice.add(WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(SelfServiceSubscriptionController.class).getInvoice(subscriptionId, invoice.getId())).withSelfRel())
            .add(WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(SelfServiceSubscriptionController.class).downloadInvoice(subscriptionId, invoice.getId(), DispositionType.ATTACHMENT)).withRel("pdfAttachment"))
            .add(WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(SelfServiceSubscriptionController.class).downloadInvoice(subscriptionId, invoice.getId(), DispositionType.INLINE)).withRel("pdfInline"));

        return invoice;
    }

    @GetMapping(value = "/self-service-subscriptions/{subscriptionId}/invoice-downloads/{invoiceId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public InvoiceDownload downloadInvoice(@NotNull @PathVariable(name = "subscriptionId") String subscriptionId,
                                           @NotNull @PathVariable(name = "invoiceId") String invoiceId,
                                           @RequestParam(name = "downloadType") DispositionType dispositionType) {
        Contract contract = validateGetContract(null, subscriptionId, ContractFindIdType.SUBSCRIPTION_ID, false).iterator().next();

        // Return empty for trial subs.
        if (TRIAL_PLAN.equals(contract.getProductName())) {
            return InvoiceDownload.builder().build();
        }

        authUtilService.validateSelfServiceSubscriptionRead(contract.getAccountId());

        // Only the invoice id is passed to downloadInvoice, so this lookup is what ties the
        // invoice to the subscription in the path before any file is produced.
        Invoice invoice = invoiceService.get(subscriptionId, invoiceId);
        if (invoice == null) {
            throw new DataNotFoundException(String.format("Invoice id : %s not found for subscription id : %s", invoiceId, subscriptionId));
        }

        // dispositionType selects whether the download is served as an attachment or for inline
        // display.
        return invoiceService.downloadInvoice(invoiceId, dispositionType);
    }

    @PostMapping(value = "/self-service-subscriptions/{subscriptionId}/metered-usages", produces = MediaType.APPLICATION_JSON_VALUE)
    public MeteredItemUsage addUsageSelfServiceSubscription(@NotNull @PathVariable String subscriptionId,
                                                            @Valid @RequestBody CreateUsage createUsageCommand) {
        Contract contract = validateGetContract(null, subscriptionId, ContractFindIdType.SUBSCRIPTION_ID, false).iterator().next();

        // Return an empty usage for trial and MSP plans.
        if (TRIAL_PLAN.equals(contract.getProductName()) || MSP_PLAN.equals(contract.getProductName())) {
            // Trial and MSP plans have no metered items, so an all-null usage is returned and
            // nothing is recorded.
            return new MeteredItemUsage(null, null, null, null, null, null, null);
        }

        // Recording usage changes the subscription, so update permission is required rather than
        // read.
        authUtilService.validateSelfServiceSubscriptionUpdate(contract.getAccountId());

        // Both instants are truncated to whole seconds, so sub-second clock differences are
        // tolerated. For example, with now at 12:00:00.700 a usageDate of 12:00:00.900 becomes
        // 12:00:00 on both sides and passes, while 12:00:01.000 is after 12:00:00 and is rejected.
        if (Instant.ofEpochMilli(createUsageCommand.getUsageDate()).truncatedTo(ChronoUnit.SECONDS)
            .isAfter(Instant.now().truncatedTo(ChronoUnit.SECONDS))
        ) {
            throw new IllegalArgumentException(String.format("Usage date cannot be in the future; Subscription id: %s", subscriptionId));
        }

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.SelfService);

        return selfServiceSubscriptionService.addUsageForMeteredItem(subscriptionId, subscriptionConfig, createUsageCommand);
    }

    @GetMapping(value = "/self-service-subscriptions", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<Subscription> findSelfServiceSubscription(@RequestParam(value = "planId", required = false) String planId,
                                                          @RequestParam(value = "billingAccountId", required = false) UUID billingAccountId,
                                                          @RequestParam(value = "paymentProfileId", required = false) String paymentProfileId,
                                                          @RequestParam(value = "includeCancelled", required = false, defaultValue = "false") boolean includeCancelled) {

        List<Subscription> subscriptionList = new ArrayList<>();

        // With neither a billing account nor a payment profile, the result is driven only by
        // planId; without a planId as well, that path returns an empty list.
        if (billingAccountId == null && !StringUtils.hasLength(paymentProfileId)) {
            return filterPermissibleSubscriptions(planId, includeCancelled);
        }

        // A billing account id takes precedence, and a payment profile id given with it only
        // narrows that account's contracts. A payment profile id given alone is looked up
        // directly.
        Set<Contract> contracts = (billingAccountId != null) ? filterContractsByBillingAccount(billingAccountId, paymentProfileId, includeCancelled)
                                                             : filterContractsByPaymentProfile(paymentProfileId, includeCancelled);

        if (CollectionUtils.isEmpty(contracts)) {
            throw new DataNotFoundException("Valid contract not found for billing account id : " + billingAccountId);
        }

        contracts.stream()
                .filter(contract -> StringUtils.hasLength(contract.getProductName()) && StringUtils.hasLength(contract.getProductId()))
                .forEach(contract -> {
                    log.info("Plan id : {}", contract.getProductName());

                    // Trial and MSP plans are fetched without a subscription config.
                    if (TRIAL_PLAN.equals(contract.getProductName()) || MSP_PLAN.equals(contract.getProductName())) {
                        // Trial and MSP subscriptions are fetched with a null config because the
                        // self-service config is not used for these plans.
                        subscriptionList.add(selfServiceSubscriptionService.getSubscription(contract.getProductId(), null).get());
                    } else {
                        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.SelfService);

                        Optional<Subscription> subscription = selfServiceSubscriptionService.getSubscription(contract.getProductId(), subscriptionConfig);
                        if (subscription.isEmpty()) {
                            // When the provider returns nothing, a placeholder is built from the
                            // contract's product id, plan, provider id and account id, with every
                            // other field null and the last flag true, so the contract still
                            // appears in the list.
                            subscription = Optional.of(new Subscription(contract.getProductId(), contract.getProductName(), contract.getProviderId(), contract.getAccountId().toString(),
                                                                     null, null, null, null, null, null, null, null, null, null,
                                                                     null, null, null, null, null, null, null, null, null, null, true));
                        }

                        subscriptionList.add(subscription.get());
                    }
                });

        return subscriptionList;
    }

    private Set<Contract> filterContractsByPaymentProfile(String paymentProfileId, boolean includeCancelled) {
        // validateGetContract already throws on an empty lookup; this second check covers a set
        // that ends up empty after the permission filter.
        Set<Contract> contracts = validateGetContract(
            null, paymentProfileId, ContractFindIdType.PAYMENT_PROFILE_ID, includeCancelled
        );

        if (CollectionUtils.isEmpty(contracts)) {
            throw new DataNotFoundException("Valid contract not found for payment profile id : " + paymentProfileId);
        }

        return contracts;
    }

    private Set<Contract> filterContractsByBillingAccount(UUID billingAccountId, String paymentProfileId, boolean includeCancelled) {
        // Cancelled contracts are included only when includeCancelled is true; the permission
        // filter inside validateGetContract still applies.
        Set<Contract> tempContracts = validateGetContract(
            null, billingAccountId.toString(), ContractFindIdType.BILLING_ACCOUNT_ID, includeCancelled
        );

        if (CollectionUtils.isEmpty(tempContracts)) {
            // An empty set is returned rather than thrown so the caller can raise its own
            // not-found error.
            return Collections.emptySet();
        }

        // When a payment profile id is given, only contracts whose provider id equals it are kept;
        // otherwise all of the account's readable contracts are returned.
        return paymentProfileId != null
            ? tempContracts.stream().filter(contract -> contract.getProviderId().equals(paymentProfileId)).collect(Collectors.toSet())
            : tempContracts;
    }

    private List<Subscription> filterPermissibleSubscriptions(String planId, boolean includeCancelled) {

        // Without a plan, the caller's unfiltered request has nothing to search by, so an empty
        // list is returned rather than every contract.
        if (!StringUtils.hasLength(planId)) {
            return Collections.emptyList();
        }

        // Unlike validateGetContract, this looks contracts up by plan and drops unreadable ones
        // quietly with a warning, so a caller sees only the accounts they may read instead of
        // getting an error.
        Set<Contract> contracts = contractService.findContract(planId).stream()
                .filter(contract -> includeCancelled || contract.isActive())
                .filter(contract -> {
                    try {
                        authUtilService.validateSelfServiceSubscriptionRead(contract.getAccountId());
                        return true;
                    } catch (PermissionDeniedException pde) {
                        log.warn("Permission denied for acc id : {}", contract.getAccountId());
                    }
                    return false;
                })
                .collect(Collectors.toSet());

        // planId is non-empty here, which findSelfServiceSubscriptionByPlan needs because it calls
        // planId.equals.
        return findSelfServiceSubscriptionByPlan(planId, contracts);
    }

    /**
     * The List-Mode=page header selects this mapping over the list endpoint on the same path. It
     * requires read-all permission instead of a per-account check.
     */
    @GetMapping(value = "/self-service-subscriptions", headers = "List-Mode=page", produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<Subscription> findSelfServiceSubscription(@RequestParam("planId") String planId,
                                                          @RequestParam(value = "includeCancelled", required = false, defaultValue = "false") boolean includeCancelled,
                                                          Pageable pageable) {
        authUtilService.validateSelfServiceSubscriptionReadAll();


        // Paging and the cancelled filter are applied to contracts, so each page holds at most one
        // subscription per contract.
        Page<Contract> contracts = contractService.listContracts(planId, includeCancelled, pageable);

        // Trial and MSP pages are built only from contract data, with no provider call. Other
        // plans go through the plan filter and config lookup, which can drop contracts.
        List<Subscription> selfServiceSubscriptionByPlan = TRIAL_PLAN.equals(planId) || MSP_PLAN.equals(planId) ? getSubscriptionForTrialPlan(contracts) :
            findSelfServiceSubscriptionByPlan(planId, contracts.getContent());

        // The total comes from the contract page, so it counts contracts, not returned
        // subscriptions.
        return new PageImpl<>(selfServiceSubscriptionByPlan, contracts.getPageable(), contracts.getTotalElements());
    }

    /**
     * planId must be non-null because it is the receiver of equals. Contracts are kept only when
     * their product name equals planId and their provider is one of the two listed providers.
     */
    private List<Subscription> findSelfServiceSubscriptionByPlan(String planId, Collection<Contract> contracts) {
        List<Subscription> subscriptions = new ArrayList<>();

        if (CollectionUtils.isEmpty(contracts)) {
            return subscriptions;
        }

        return contracts.stream()
            .filter(contract -> (planId.equals(contract.getProductName()) && Provider.CHARGEBEE.equals(contract.getProvider())) || (Provider.TALTENOR_INTERNAL.equals(contract.getProvider())
                && planId.equals(contract.getProductName())))
            .map(contract -> {
                SubscriptionConfig subscriptionConfig;
                try {
                    subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.SelfService);
                } catch(Exception e ) {
                    // A contract whose plan has no usable self-service config is mapped to null
                    // and then removed by the nonNull filter, so one bad plan does not fail the
                    // whole list.
                    return null;
                }
                subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.SelfService);
                Optional<Subscription> optionalSubscription = selfServiceSubscriptionService.getSubscription(contract.getProductId(), subscriptionConfig);
                // Falls back to the same placeholder subscription as the list endpoint when the
                // provider returns nothing.
                return optionalSubscription.orElseGet(() -> new Subscription(contract.getProductId(), contract.getProductName(), contract.getProviderId(), contract.getAccountId().toString(),
                    null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, true));
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    @PutMapping(value = "/self-service-subscriptions/{subscriptionId}/states", produces = MediaType.APPLICATION_JSON_VALUE)
    public Subscription modifySelfServiceSubscriptionState(@NotNull @PathVariable String subscriptionId,
                                                           @Valid @RequestBody ModifySubscriptionState modifySubscriptionStateCommand) {
        // Looks up the contract by subscription id; cancelled contracts are not included.
        Contract localContract = validateGetContract(null, subscriptionId, ContractFindIdType.SUBSCRIPTION_ID, false).iterator().next();

        // State changes are refused for trial and MSP plans, and the refusal is reported as not
        // found.
        if (TRIAL_PLAN.equals(localContract.getProductName()) || MSP_PLAN.equals(localContract.getProductName())) {
            throw new DataNotFoundException(String.format("Not supported for id : %s", subscriptionId));
        }

        // Changing state needs update permission on the contract's account.
        authUtilService.validateSelfServiceSubscriptionUpdate(localContract.getAccountId());

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(localContract.getProductName(), ChargebeePlan.PlanType.SelfService);

        Optional<Subscription> subscription = selfServiceSubscriptionService.getSubscription(subscriptionId, subscriptionConfig);

        if (subscription.isEmpty()) {
            throw new DataNotFoundException(String.format(SUBSCRIPTION_NOT_FOUND_ERROR_MSG, subscriptionId));
        }

        // The casts assume the request body's concrete type matches its target state, for example
        // that a CANCELLED body is a CancelSubscription; any mismatch fails with
        // ClassCastException.
        switch (modifySubscriptionStateCommand.getTargetState()) {
            case CANCELLED:
                return cancelSubscription(localContract, subscriptionConfig, subscription.get(), (CancelSubscription) modifySubscriptionStateCommand);
            case PAUSED:
                return pauseSubscription(localContract, subscriptionConfig, subscription.get(), (PauseSubscription) modifySubscriptionStateCommand);
            case ACTIVE:
                ResumeSubscription subscriptionResume = ((ResumeSubscription) modifySubscriptionStateCommand);
                // With ACTIVE as the target, a null resume mode means undoing a scheduled
                // cancellation, REMOVE_SCHEDULED_PAUSE undoes a scheduled pause, and any other
                // mode performs a real resume.
                if (subscriptionResume.getResumeMode() == null) {
                    return removeSubscriptionCancellationSchedule(subscriptionConfig, subscription.get(), modifySubscriptionStateCommand.getTargetState());
                } else if (SubscriptionResumeMode.REMOVE_SCHEDULED_PAUSE.equals(subscriptionResume.getResumeMode())) {
                    return removeSubscriptionPauseSchedule(subscriptionConfig, subscription.get(), modifySubscriptionStateCommand.getTargetState());
                }

                return resumeSubscription(localContract, subscriptionConfig, subscription.get(), subscriptionResume);
        }

        // Reached for any target state other than the three handled cases.
        throw new IllegalArgumentException(String.format("Unsupported state change command received, %s", modifySubscriptionStateCommand));
    }

    /**
     * A non-null planId selects contracts that have no product yet, as in creation; a null planId
     * selects contracts already bound to a configured plan. Not-found is thrown after the raw
     * lookup and after this filter, while the final permission filter only drops entries and never
     * throws.
     */
    private Set<Contract> validateGetContract(String planId, String id, ContractFindIdType idType, boolean includeCancelled) {
        Set<Contract> contracts = getContractsByIdType(id, idType, includeCancelled);

        if (CollectionUtils.isEmpty(contracts)) {
            throw new DataNotFoundException(String.format("Could not find a valid contract for %s id %s", idType.name(), id));
        }

        // The config map is fetched again for each contract. With a planId, the map check depends
        // only on planId, so an unconfigured plan empties the set.
        Set<Contract> contractsFilteredSet = planId == null ? contracts.stream().filter(contract -> StringUtils.hasLength(contract.getProductId()) && subscriptionConfigService.listSubscriptionConfig(ChargebeePlan.PlanType.SelfService).containsKey(contract.getProductName())).collect(Collectors.toSet())
            : contracts.stream().filter(contract -> !StringUtils.hasLength(contract.getProductId()) && !StringUtils.hasLength(contract.getProductName()) && subscriptionConfigService.listSubscriptionConfig(ChargebeePlan.PlanType.SelfService).containsKey(planId)).collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(contractsFilteredSet)) {
            throw new DataNotFoundException(String.format("Could not find a valid contract for %s id %s", idType.name(), id));
        }

        // Keep only the contracts the caller is allowed to read.
        return contractsFilteredSet.stream()
            .filter(contract -> {
                try {
                    authUtilService.validateSelfServiceSubscriptionRead(contract.getAccountId());
                    return true;
                } catch (PermissionDeniedException e) {
                    log.warn("Cannot get contract : {} for billing account id : {}", contract.getId(), contract.getAccountId(), e);
                }
                return false;
            }).collect(Collectors.toSet());
    }

    /**
     * includeCancelled picks the overload without the trailing true flag. Billing account ids must
     * parse as UUIDs.
     */
    private Set<Contract> getContractsByIdType(String id, ContractFindIdType idType, boolean includeCancelled) {
        switch (idType) {
            case BILLING_ACCOUNT_ID:
                return includeCancelled ? contractService.findContract(UUID.fromString(id))
                    : contractService.findContract(UUID.fromString(id), true);
            case PAYMENT_PROFILE_ID:
                return includeCancelled ? contractService.findContract(id, null)
                    : contractService.findContract(id, null, true);
            case SUBSCRIPTION_ID:
                return includeCancelled ? contractService.findContract(null, id)
                    : contractService.findContract(null, id, true);
            // Not reached for the three current constants; an added constant would get an empty
            // set, which validateGetContract reports as not found.
            default:
                return Collections.emptySet();
        }
    }

    /**
     * Chooses which contract field getContractsByIdType searches; the constant name also appears
     * in not-found messages.
     */
    private enum ContractFindIdType {
        BILLING_ACCOUNT_ID, PAYMENT_PROFILE_ID, SUBSCRIPTION_ID
    }

    /**
     * Used for both the trial and the MSP plan. Each contract becomes a placeholder subscription
     * built only from its own fields, in page order, with no provider call.
     */
    private List<Subscription> getSubscriptionForTrialPlan(Page<Contract> contracts) {
        List<Subscription> trialSelfServiceSubscriptions = new ArrayList<>();

        for (Contract contract : contracts.getContent()) {
            trialSelfServiceSubscriptions.add(new Subscription(contract.getProductId(), contract.getProductName(), contract.getProviderId(),
                contract.getAccountId().toString(), null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, true));
        }

        return trialSelfServiceSubscriptions;
    }

    @Value
    public static class CreateSubscription {
        @NotNull
        String billingAccountId;

        @NotNull
        String paymentProfileId;
    }

    @Value
    public static class CreateUsage {
        @NotNull
        String meteredItemPriceId;

        @NotNull
        Long quantityUsed;

        /**
         * Epoch milliseconds; compared at whole-second precision against the current time and
         * rejected if later.
         */
        @NotNull
        Long usageDate;

        String usageNotes;
    }
}
