/*
 * Submits an enterprise subscription's metered overages to Chargebee, records the outcome in an
 * overage journal, and can invoice the subscription's unbilled charges. The recurring path
 * resolves the subscription through the enterprise plan config, then its contracts, then the
 * overage subscriptions of those contracts. It submits them with the entitled quantities from the
 * base class, then writes one journal entry for each overage subscription that has a matching
 * result or no metered price id. The one-time path starts from a single contract and returns the
 * resulting invoice without writing journal entries. Every public method reports failure by
 * logging and returning false, not by throwing.
 */
package io.taltenor.billing.processor.usage;

import com.chargebee.models.Invoice;

import io.taltenor.billing.chargebee.ChargebeeInvoiceService;
import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.controller.MeteredOverageJournalController;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.overage.MeteredOverageJournalService;
import io.taltenor.billing.domain.overage.MeteredOverageService;
import io.taltenor.billing.domain.overage.SubmitMeteredOverageResult;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds no mutable state beyond its final injected collaborators, and inherits
 * mapEntitledQtyToOverageSubscription from EnterpriseOverageServiceBase, which both submission
 * paths use to pair each overage subscription with its entitled quantity.
 */
@Slf4j
@Service
public class EnterpriseOverageInvoicingService extends EnterpriseOverageServiceBase {

    /**
     * Paired with PlanType.Enterprise to fetch the subscription config that every public method
     * needs before it can look up an enterprise subscription.
     */
    private static final String TALTENOR_ENTERPRISE_PLAN_ID = "Taltenor-Enterprise";

    private final ContractService contractService;

    private final OverageSubscriptionService overageSubscriptionService;

    private final MeteredOverageService meteredOverageService;

    private final MeteredOverageJournalService meteredOverageJournalService;

    private final SubscriptionConfigService subscriptionConfigService;

    private final EnterpriseSubscriptionService enterpriseSubscriptionService;

    private final ChargebeeInvoiceService chargebeeInvoiceService;

    /**
     * All collaborators arrive through constructor injection, so the fields can stay final and are
     * set before any method runs.
     */
    @Autowired
    public EnterpriseOverageInvoicingService(ContractService contractService, OverageSubscriptionService overageSubscriptionService, MeteredOverageService meteredOverageService, MeteredOverageJournalService meteredOverageJournalService, SubscriptionConfigService subscriptionConfigService, EnterpriseSubscriptionService enterpriseSubscriptionService, ChargebeeInvoiceService chargebeeInvoiceService) {
        this.contractService = contractService;
        this.overageSubscriptionService = overageSubscriptionService;
        this.meteredOverageService = meteredOverageService;
        this.meteredOverageJournalService = meteredOverageJournalService;
        this.subscriptionConfigService = subscriptionConfigService;
        this.enterpriseSubscriptionService = enterpriseSubscriptionService;
        this.chargebeeInvoiceService = chargebeeInvoiceService;
    }

    /**
     * Returns true only when the subscription resolves and the invoice call yields at least one
     * invoice; a missing subscription, or a null or empty invoice list, gives false.
     */
    public boolean generateInvoiceForOverages(String enterpriseSubscriptionId) {
        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(TALTENOR_ENTERPRISE_PLAN_ID, ChargebeePlan.PlanType.Enterprise);
        Optional<Subscription> enterpriseSubscription = enterpriseSubscriptionService.getSubscription(enterpriseSubscriptionId, subscriptionConfig);

        if (enterpriseSubscription.isEmpty()) {
            log.error("Could not get subscription details for enterprise subscription id : {}", enterpriseSubscriptionId);
            return false;
        }
        // The subscription lookup above only gates this call; the invoice service receives the raw
        // id, not the resolved subscription.
        List<Invoice> invoices = chargebeeInvoiceService.invoiceUnbilledCharges(enterpriseSubscriptionId);

        if (CollectionUtils.isEmpty(invoices)) {
            log.warn("Invoices not generated for overages in subscription id : {}", enterpriseSubscriptionId);
            return false;
        }

        // Each generated invoice is logged in full as JSON, one log line per invoice.
        invoices.forEach(invoice -> log.info("Invoices generated for unbilled Charges : {}", invoice.toJson()));

        return true;
    }

    /**
     * Convenience overload that resolves the subscription itself and submits in that
     * subscription's own currency code.
     */
    public boolean submitOverageForInvoicing(String enterpriseSubscriptionId, Long termStartEpochMs, Long termEndEpochMs) {
        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(TALTENOR_ENTERPRISE_PLAN_ID, ChargebeePlan.PlanType.Enterprise);
        Optional<Subscription> enterpriseSubscription = enterpriseSubscriptionService.getSubscription(enterpriseSubscriptionId, subscriptionConfig);

        if (enterpriseSubscription.isEmpty()) {
            log.error("Could not get subscription details for enterprise subscription id : {}", enterpriseSubscriptionId);
            return false;
        }

        return submitOverageForInvoicing(enterpriseSubscription.get(), enterpriseSubscription.get().getCurrency_code(), termStartEpochMs, termEndEpochMs);
    }

    /**
     * Each stage ends the run with false if its lookup comes back null or empty: contracts,
     * overage subscriptions, submission results. Once results exist, the method returns true even
     * if some journal entries are written as errors or skipped.
     */
    public boolean submitOverageForInvoicing(Subscription enterpriseSubscription, String currencyCode, Long termStartEpochMs, Long termEndEpochMs) {
        // The term bounds are unboxed here, so a null start or end throws NullPointerException
        // before any lookup happens.
        log.info("Processing overages for invoicing - [Enterprise Subscription id : {}] [Term starting : {}] [Term ending :{}]"
                , enterpriseSubscription.getId(), Instant.ofEpochMilli(termStartEpochMs), Instant.ofEpochMilli(termEndEpochMs));

        // Contracts are found by the enterprise subscription id. With none found, nothing is
        // submitted and no journal entry is written.
        Set<Contract> contracts = contractService.findContract(null, enterpriseSubscription.getId(), true);

        if (CollectionUtils.isEmpty(contracts)) {
            log.error("Enterprise subscription id : {} does not have a valid contract defined", enterpriseSubscription.getId());
            return false;
        }
        log.info("Enterprise subscription : {} has the following contracts : {}", enterpriseSubscription.getId(), contracts);

        // The ids of all contracts are gathered into one list, so the overage subscriptions of
        // every contract come back from a single query.
        Set<OverageSubscription> overageSubscriptions = overageSubscriptionService.find(contracts.stream().map(Contract::getId).collect(Collectors.toList()), true);

        if (CollectionUtils.isEmpty(overageSubscriptions)) {
            log.warn("Enterprise subscription id : {} does not have any overage subscriptions defined", enterpriseSubscription.getId());
            return false;
        }
        log.info("Enterprise subscription : {} has the following overage subscriptions : {}", enterpriseSubscription.getId(), overageSubscriptions);

        // Results are later matched to overage subscriptions only by metered item price id, so the
        // submission must report the price id it billed.
        Set<SubmitMeteredOverageResult> submitMeteredOverageResults = meteredOverageService.submit(enterpriseSubscription.getId(), currencyCode
                , mapEntitledQtyToOverageSubscription(enterpriseSubscription, overageSubscriptions), termStartEpochMs, termEndEpochMs);

        // An empty result set can mean either no usage in the term or failed submissions, so the
        // warning asks for both to be checked and no journal is written.
        if (CollectionUtils.isEmpty(submitMeteredOverageResults)) {
            log.warn("It appears that the enterprise subscription id: {} has no overages for term starting : {} and term ending : {}. Please check if there were errors in submitting overages."
                    , enterpriseSubscription.getId(), Instant.ofEpochMilli(termStartEpochMs), Instant.ofEpochMilli(termEndEpochMs));
            return false;
        }

        log.info("Enterprise subscription id : {} - Overage submission for invoicing results : {}", enterpriseSubscription.getId(), submitMeteredOverageResults);

        // map the metered quantity and amount from Chargebee returned results
        overageSubscriptions.stream()
                .map(overageSubscription -> {
                    // Three outcomes per overage subscription. No metered price id gives an error
                    // entry with placeholder values. A matching result gives a normal entry. No
                    // matching result gives null, which the nonNull filter drops, so that
                    // subscription gets no journal entry.
                    Optional<String> meteredItemPriceId = meteredOverageService.getMeteredItemPriceId(overageSubscription);
                    if (meteredItemPriceId.isEmpty()) {
                        return buildErrorMeteredJournalEntry(termStartEpochMs, termEndEpochMs, overageSubscription);
                    }
                    return mapResultsForJournalEntry(termStartEpochMs, termEndEpochMs, submitMeteredOverageResults, overageSubscription, meteredItemPriceId.get());
                })
                .filter(Objects::nonNull)
                .forEach(createMeteredOverageJournal -> {
                    // Entries are created one at a time. An exception here stops the remaining
                    // entries but leaves those already created in place.
                    meteredOverageJournalService.create(createMeteredOverageJournal);
                    log.info("Overage journal entry : {} created for enterprise subscription id : {}", createMeteredOverageJournal, enterpriseSubscription.getId());
                });

        // True means submission produced results, not that every journal entry has status SUCCESS.
        return true;
    }

    /**
     * Handles a single contract rather than every contract of a subscription. The contract's
     * product id serves as the enterprise subscription id, and overage subscriptions are checked
     * before the subscription lookup. Returns true only if an invoice comes back.
     */
    public boolean submitOneTimeOverageInvoice(Contract enterpriseContract, Long termStartEpochMs, Long termEndEpochMs) {
        log.info("Processing overages for final invoicing - [Enterprise Subscription id : {}] [Term starting : {}] [Term ending :{}]"
                , enterpriseContract.getProductId(), Instant.ofEpochMilli(termStartEpochMs), Instant.ofEpochMilli(termEndEpochMs));

        Set<OverageSubscription> overageSubscriptions =
                overageSubscriptionService.find(Collections.singletonList(enterpriseContract.getId()), true);

        if (CollectionUtils.isEmpty(overageSubscriptions)) {
            log.warn("Enterprise subscription id : {} does not have any overage subscriptions defined", enterpriseContract.getProductId());
            return false;
        }
        log.info("Enterprise subscription : {} has the following overage subscriptions : {}", enterpriseContract.getProductId(), overageSubscriptions);

        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(TALTENOR_ENTERPRISE_PLAN_ID, ChargebeePlan.PlanType.Enterprise);
        Optional<Subscription> enterpriseSubscription = enterpriseSubscriptionService.getSubscription(enterpriseContract.getProductId(), subscriptionConfig);

        if (enterpriseSubscription.isEmpty()) {
            log.error("Could not get subscription details for enterprise subscription id : {}", enterpriseContract.getProductId());
            return false;
        }

        // The contract's provider id is passed, not the subscription id. The returned invoice is
        // only checked for presence, and no journal entry is written on this path.
        Optional<Invoice> invoice = meteredOverageService.submitOneTimeOverageInvoice(enterpriseContract.getProviderId(),
                        enterpriseSubscription.get().getCurrency_code(), mapEntitledQtyToOverageSubscription(enterpriseSubscription.get(), overageSubscriptions),
                        termStartEpochMs, termEndEpochMs);

        if (invoice.isEmpty()) {
            log.warn("It appears that the enterprise subscription id: {} has no overages for term starting : {} and term ending : {}. Please check if there were errors in submitting overages."
                    , enterpriseContract.getProductId(), Instant.ofEpochMilli(termStartEpochMs), Instant.ofEpochMilli(termEndEpochMs));
            return false;
        }

        return true;
    }

    /**
     * Takes the first submission result whose price id equals the given one. For example, with
     * results for price ids A and B and a given id of B, the entry carries B's metered quantity,
     * amount and reference id. If no result matches, it returns null.
     */
    private MeteredOverageJournalController.CreateMeteredOverageJournal mapResultsForJournalEntry(Long termStartEpochMs, Long termEndEpochMs,
                                                                                                 Set<SubmitMeteredOverageResult> submitMeteredOverageResults,
                                                                                                 OverageSubscription overageSubscription, String meteredItemPriceId) {
        Optional<SubmitMeteredOverageResult> submitResultForOverageSubscriptionItem =
                submitMeteredOverageResults.stream()
                        .filter(submitMeteredOverageResult -> submitMeteredOverageResult.getMeteredItemPriceId().equals(meteredItemPriceId))
                        .findFirst();

        if (submitResultForOverageSubscriptionItem.isEmpty()) {
            return null;
        }

        // Status is derived from the reference id alone: a null or empty reference id marks the
        // entry ERROR, and any other value marks it SUCCESS.
        return new MeteredOverageJournalController.CreateMeteredOverageJournal(
                overageSubscription.getId(),
                submitResultForOverageSubscriptionItem.get().getMeteredItemPriceId(),
                submitResultForOverageSubscriptionItem.get().getMeteredQuantity(),
                submitResultForOverageSubscriptionItem.get().getAmount(),
                Instant.ofEpochMilli(termStartEpochMs), Instant.ofEpochMilli(termEndEpochMs),
                Provider.CHARGEBEE,
                submitResultForOverageSubscriptionItem.get().getReferenceId(),
                !StringUtils.hasLength(submitResultForOverageSubscriptionItem.get().getReferenceId()) ?
                        MeteredOverageJournalService.Status.ERROR : MeteredOverageJournalService.Status.SUCCESS
        );
    }

    /**
     * Used when no metered price id exists for the overage subscription. The literal "unknown" and
     * the value -1 fill the price id, quantity, amount and reference fields, and the status is
     * always ERROR, so the entry only records that this overage subscription could not be billed
     * for the term.
     */
    private MeteredOverageJournalController.CreateMeteredOverageJournal buildErrorMeteredJournalEntry(Long termStartEpochMs, Long termEndEpochMs, OverageSubscription overageSubscription) {
        return new MeteredOverageJournalController.CreateMeteredOverageJournal(
                        overageSubscription.getId(),
                        "unknown",
                        -1,
                        -1,
                        Instant.ofEpochMilli(termStartEpochMs), Instant.ofEpochMilli(termEndEpochMs),
                        Provider.CHARGEBEE,
                        "unknown",
                        MeteredOverageJournalService.Status.ERROR
        );
    }

}
