/*
 * Exposes HTTP endpoints, nested under one enterprise subscription, to record, list, invoice and
 * migrate metered overage usage. Each handler first resolves the subscription's contract through
 * the inherited lookup. It then runs an authorization check against the contract's account: a read
 * check for listing and a create check otherwise. Next it gathers the overage subscriptions tied
 * to that contract id and hands the chosen ones to MeteredOverageService. The three POST handlers
 * share one path; two of them are told apart by the Mode request header.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.invoice.InvoiceService;
import io.taltenor.billing.domain.overage.MeteredOverage;
import io.taltenor.billing.domain.overage.MeteredOverageService;
import io.taltenor.billing.domain.overage.SubmitMeteredOverageResult;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.DataNotFoundException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Extends EnterpriseSubscriptionController, which receives the shared services through the super
 * call and supplies getContractBySubscriptionId and getEnterpriseSubscription used by the handlers
 * here.
 */
@RestController
@RequestMapping(value = "/enterprise-subscriptions/{subscriptionId}/metered-overages")
@Slf4j
public class MeteredOverageController extends EnterpriseSubscriptionController {

    /**
     * Has two placeholders, filled in order by the three handlers that load all overage
     * subscriptions of a contract: first the contract's product id, then the contract id.
     */
    public static final String OVERAGE_SUBSCRIPTION_NOT_FOUND =
            "Overage subscription not found for subscription id : %s and the linked overage contract id : %s ";

    private final OverageSubscriptionService overageSubscriptionService;
    private final MeteredOverageService meteredOverageService;
    /**
     * The same instance is also handed to the superclass; it is kept here so the handlers can call
     * its validate methods directly.
     */
    private final AuthUtilService authUtilService;

    @Autowired
    public MeteredOverageController(OverageSubscriptionService overageSubscriptionService,
                                    MeteredOverageService meteredOverageService,
                                    SubscriptionConfigService subscriptionConfigService,
                                    EnterpriseSubscriptionService enterpriseSubscriptionService,
                                    AccountService accountService,
                                    ContractService contractService,
                                    PaymentProfileService paymentProfileService,
                                    InvoiceService invoiceService,
                                    AuthUtilService authUtilService) {
        // Only the overage and metered-overage services stay local; every other dependency goes to
        // the superclass.
        super(subscriptionConfigService,
                enterpriseSubscriptionService,
                accountService,
                contractService,
                paymentProfileService,
                invoiceService,
              authUtilService);
        this.overageSubscriptionService = overageSubscriptionService;
        this.meteredOverageService = meteredOverageService;
        this.authUtilService = authUtilService;
    }

    /**
     * Declares only a JSON consumes condition, while the two POST handlers below add a Mode header
     * condition on the same path.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public MeteredOverage createMeteredOverage(@NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
                                           @Valid @RequestBody CreateMeteredOverage createMeteredOverageCommand) {

        /*
         * 1. Verify if the subscription Id exists
         * 2. Find the overage subscription for the subscription parameter
         * 3. Create the metered overage; a null result means no item price id was found.
         * 4. Finally return the metered overage domain object.
         */
        Contract enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
        // The create-permission check runs before any overage subscription lookup is made.
        authUtilService.validateEnterpriseSubscriptionCreate(enterpriseSubscriptionContract.getAccountId());

        // The filter keeps the loaded overage subscription only when its contract id equals this
        // contract's id. So an id that exists but is linked to contract B, requested under a
        // subscription whose contract is A, ends in the same DataNotFoundException as an unknown
        // id.
        Optional<OverageSubscription> overageSubscription = this.overageSubscriptionService.get(
                createMeteredOverageCommand.getOverageSubscriptionId()
        ).filter(ovgSubscription -> enterpriseSubscriptionContract.getId().equals(ovgSubscription.getContractId()));

        if (overageSubscription.isEmpty()) {
            throw new DataNotFoundException(String.format("Overage subscription not found for id : %s ",
                    createMeteredOverageCommand.getOverageSubscriptionId()));
        }

        MeteredOverage meteredOverage = this.meteredOverageService.create(overageSubscription.get(),
                    createMeteredOverageCommand
            );

        // A null result is turned into an exception, so this endpoint never returns an empty body
        // on success.
        if (meteredOverage == null) {
            throw new IllegalStateException(String.format("Could not find item price id for the overage subscription item : %s",
                    overageSubscription.get().getSubscriptionItem()));
        }

        return meteredOverage;
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public Set<MeteredOverage> findMeteredOverage(@NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
                                                           @NotNull @RequestParam("fromEpochMs") Long fromEpochMs,
                                                           @NotNull @RequestParam("toEpochMs") Long toEpochMs,
                                                           @RequestParam(value = "overageSubscriptionId", required = false)
                                                           UUID overageSubscriptionId) {
        /*
         * 1. Validate if the subscriptionId exists
         * 2. Search for all overage subscription linked to the subscription id
         * 3. If an overage subscription id is given as a request parameter, keep only that overage subscription
         * 4. Then pull all metered overages for the subscription(s), sorted by posting date
         */

        Contract enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
        // Listing needs only read permission, unlike the three POST handlers, which check create
        // permission.
        authUtilService.validateEnterpriseSubscriptionRead(enterpriseSubscriptionContract.getAccountId());

        // The single contract id is wrapped in a list because find takes a list of contract ids;
        // the result holds every overage subscription on this contract.
        Set<OverageSubscription> overageSubscriptions = this.overageSubscriptionService.find(
                new ArrayList<>(List.of(enterpriseSubscriptionContract.getId()))
        );

        // CollectionUtils.isEmpty is true for both a null and an empty set, so either case ends in
        // DataNotFoundException.
        if (CollectionUtils.isEmpty(overageSubscriptions)) {
            throw new DataNotFoundException(String.format(OVERAGE_SUBSCRIPTION_NOT_FOUND,
                    enterpriseSubscriptionContract.getProductId(),
                    enterpriseSubscriptionContract.getId()
           ));
        }

        Set<MeteredOverage> meteredOveragesSet = new HashSet<>();
        // With no overageSubscriptionId, every overage subscription of the contract is queried for
        // the same window. If the given id matches none of them, nothing is queried and the
        // endpoint returns an empty set rather than an error. Results are merged into a HashSet,
        // so overages that are equal under MeteredOverage.equals collapse to one entry.
        overageSubscriptions.stream().filter(overageSubscription -> overageSubscriptionId == null
                            || overageSubscription.getId().equals(overageSubscriptionId))
                .map(overageSubscription -> this.meteredOverageService.find(
                        overageSubscription,
                        fromEpochMs,
                        toEpochMs)).forEach(meteredOveragesSet::addAll);

        // The LinkedHashSet keeps the ascending posting-date order made by the sort, which the
        // HashSet would lose. For example, postings at 10:00, 08:00 and 09:00 come back as 08:00,
        // 09:00, 10:00. Entries with equal posting dates keep the HashSet's encounter order, which
        // is unspecified.
        return meteredOveragesSet.isEmpty()
                ? Collections.emptySet()
                : meteredOveragesSet.stream().sorted(
                        Comparator.comparing(MeteredOverage::getPostingDate)
                ).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Takes no body; the time window comes from query parameters and applies to every overage
     * subscription of the contract.
     */
    @PostMapping(headers = "Mode=Invoicing", produces = MediaType.APPLICATION_JSON_VALUE)
    public Set<SubmitMeteredOverageResult> submitMeteredOverage(
            @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
            @NotNull @RequestParam("fromEpochMs") Long fromEpochMs,
            @NotNull @RequestParam("toEpochMs") Long toEpochMs
    ) {
        Contract enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
        // Invoicing requires create permission on the contract's account.
        authUtilService.validateEnterpriseSubscriptionCreate(enterpriseSubscriptionContract.getAccountId());
        // The enterprise subscription is loaded only for its currency code, which is passed to
        // submit.
        Subscription enterpriseSubscription = getEnterpriseSubscription(enterpriseSubscriptionId);

        // Unlike listing, there is no overage subscription id filter here: every overage
        // subscription on the contract is submitted together.
        Set<OverageSubscription> overageSubscriptions = this.overageSubscriptionService.find(
                new ArrayList<>(List.of(enterpriseSubscriptionContract.getId()))
        );

        if (CollectionUtils.isEmpty(overageSubscriptions)) {
            throw new DataNotFoundException(String.format(OVERAGE_SUBSCRIPTION_NOT_FOUND,
                    enterpriseSubscriptionContract.getProductId(),
                    enterpriseSubscriptionContract.getId()
            ));
        }

        // Returns the service's per-submission results unchanged.
        return this.meteredOverageService.submit(
                enterpriseSubscriptionId,
                enterpriseSubscription.getCurrency_code(),
                overageSubscriptions,
                fromEpochMs,
                toEpochMs
        );
    }

    /**
     * Selected by the Mode=Migration header and takes a JSON body naming source, target and
     * strategy.
     */
    @PostMapping(headers = "Mode=Migration", produces = MediaType.APPLICATION_JSON_VALUE)
    public Set<MeteredOverage> migrateMeteredOverage(
            @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
            @Valid @RequestBody MigrateMeteredOverage migrateMeteredOverageCommand
    ) {
        /*
         * 1. Find all overage subscriptions linked to the subscription id
         * 2. Pick the source and the target overage subscription among them; a null id matches any of them
         * 3. Source and target must share the same subscription item
         * 4. Then invoke meteredOverageService.migrate(sourceOverageSubscription, targetOverageSubscription, migrationStrategy)
         */

        Contract enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
        authUtilService.validateEnterpriseSubscriptionCreate(enterpriseSubscriptionContract.getAccountId());

        Set<OverageSubscription> overageSubscriptions = this.overageSubscriptionService.find(
                new ArrayList<>(List.of(enterpriseSubscriptionContract.getId()))
        );

        if (CollectionUtils.isEmpty(overageSubscriptions)) {
            throw new DataNotFoundException(
                    String.format(OVERAGE_SUBSCRIPTION_NOT_FOUND,
                            enterpriseSubscriptionContract.getProductId(),
                            enterpriseSubscriptionContract.getId()
                    )
            );
        }

        // With an id given, the filter keeps only overage subscriptions whose id equals it, and
        // findAny returns one of them. An id that is not among this contract's overage
        // subscriptions, including one linked to another contract, leads to the exception below.
        Optional<OverageSubscription> srcOvgSubscription = overageSubscriptions.stream().filter(
                overageSubscription -> migrateMeteredOverageCommand.getSourceOverageSubscriptionId() == null
                                || overageSubscription.getId().equals(
                                        migrateMeteredOverageCommand.getSourceOverageSubscriptionId())
                                ).findAny();

        if (srcOvgSubscription.isEmpty()) {
            throw new DataNotFoundException(
                    String.format(
                            "Source overage subscription id : %s not found",
                            migrateMeteredOverageCommand.getSourceOverageSubscriptionId()
                    )
            );
        }

        // The target is picked from the same contract-scoped set as the source, so both always
        // belong to this contract.
        Optional<OverageSubscription> tarOvgSubscription = overageSubscriptions.stream().filter(
                overageSubscription -> migrateMeteredOverageCommand.getTargetOverageSubscriptionId() == null
                                || overageSubscription.getId().equals(
                                        migrateMeteredOverageCommand.getTargetOverageSubscriptionId()
                                )
        ).findAny();

        if (tarOvgSubscription.isEmpty()) {
            throw new DataNotFoundException(
                    String.format(
                            "Target overage subscription id : %s not found",
                            migrateMeteredOverageCommand.getTargetOverageSubscriptionId()
                    )
            );
        }

        // The subscription items are compared with equals, and a mismatch is rejected before
        // migrate is called. So the service only ever receives source and target pairs that share
        // an item.
        if (!srcOvgSubscription.get().getSubscriptionItem().equals(
                   tarOvgSubscription.get().getSubscriptionItem()
           )
        ) {
            throw new IllegalArgumentException(
               String.format(
                  "Cannot migrate if source overage subscription item : %s does not match with " +
                          "target overage subscription item : %s",
                  srcOvgSubscription.get().getSubscriptionItem(),
                  tarOvgSubscription.get().getSubscriptionItem()
              )
            );
        }

        // The strategy from the body is passed through unchanged, and the service's returned set
        // is the response.
        return this.meteredOverageService.migrate(
                srcOvgSubscription.get(),
                tarOvgSubscription.get(),
                migrateMeteredOverageCommand.getMigrationStrategy()
        );
    }

    /**
     * Has a single constant, which the MigrateMeteredOverage body must carry; Jackson maps a JSON
     * enum value to a constant by its name by default.
     */
    public enum MigrationStrategy {
        UNBILLED_OVERAGES
    }

    @Value
    public static class CreateMeteredOverage {
        @NotNull
        UUID overageSubscriptionId;
        @NotNull
        Double meteredQuantity;
        @NotNull
        Instant postingDate;
        @NotNull
        String notes;
    }

    @Value
    public static class MigrateMeteredOverage {
        @NotNull
        UUID sourceOverageSubscriptionId;
        @NotNull
        UUID targetOverageSubscriptionId;
        @NotNull
        MigrationStrategy migrationStrategy;
    }
}
