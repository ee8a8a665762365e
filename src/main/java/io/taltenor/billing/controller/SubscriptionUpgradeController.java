/*
 * Exposes a POST endpoint at /self-service-subscription-upgrade/{subscriptionId} that upgrades a
 * self-service subscription, with two variants chosen by the Upgrade-Type header. Both variants
 * look up the active contract for the subscription id and check that the caller may update that
 * account. They then hand the contract to an upgrade process object whose createAndExecute builds
 * the response map. The card variant accepts only contracts on the TEAMS_PLAN product. The
 * ENTERPRISE variant loads the enterprise plan config and runs the inherited enterprise
 * validations first.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.invoice.InvoiceService;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.processor.upgrade.SelfServiceSubscriptionUpgradeProcess;
import io.taltenor.billing.processor.upgrade.SelfServiceToEnterpriseUpgradeProcess;
import io.taltenor.billing.service.AuthUtilService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static java.lang.String.format;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@Validated
@RequestMapping("/self-service-subscription-upgrade")
public class SubscriptionUpgradeController extends EnterpriseSubscriptionController {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionUpgradeController.class);
    /**
     * The product name a contract must carry for the card-token upgrade; the enterprise variant
     * does not check it.
     */
    public static final String TEAMS_PLAN = "Taltenor-Freemium";
    /**
     * Takes one %s, the subscription id. Both the lookup helper and the endpoints use it for a
     * missing contract.
     */
    public static final String INVALID_SUBSCRIPTION_ID_CONTRACT_NOT_FOUND = "Invalid subscription id : %s , valid contract not found";
    private final SubscriptionConfigService subscriptionConfigService;
    private final ContractService contractService;
    private final AuthUtilService authUtilService;
    /**
     * Both process objects are set through the autowired setters below, not the constructor, so
     * they stay null until Spring has called those setters.
     */
    private SelfServiceSubscriptionUpgradeProcess selfServiceSubscriptionUpgradeProcess;
    private SelfServiceToEnterpriseUpgradeProcess selfServiceToEnterpriseUpgradeProcess;

    @Autowired
    public SubscriptionUpgradeController(AccountService accountService, ContractService contractService,
                                         SubscriptionConfigService subscriptionConfigService,
                                         PaymentProfileService paymentProfileService,
                                         EnterpriseSubscriptionService enterpriseSubscriptionService,
                                         InvoiceService invoiceService, AuthUtilService authUtilService) {
        // The parent gets the same services. This class also keeps its own references to the three
        // it uses directly.
        super(subscriptionConfigService, enterpriseSubscriptionService, accountService, contractService,
                paymentProfileService, invoiceService, authUtilService);
        this.subscriptionConfigService = subscriptionConfigService;
        this.contractService = contractService;
        this.authUtilService = authUtilService;
    }

    @Autowired
    public void setSelfServiceSubscriptionUpgradeProcess(SelfServiceSubscriptionUpgradeProcess selfServiceSubscriptionUpgradeProcess) {
        this.selfServiceSubscriptionUpgradeProcess = selfServiceSubscriptionUpgradeProcess;
    }

    @Autowired
    public void setSelfServiceToEnterpriseUpgradeProcess(SelfServiceToEnterpriseUpgradeProcess selfServiceToEnterpriseUpgradeProcess) {
        this.selfServiceToEnterpriseUpgradeProcess = selfServiceToEnterpriseUpgradeProcess;
    }

    /**
     * Requests without the Upgrade-Type=ENTERPRISE header land here. With that header, Spring
     * picks the more specific mapping below.
     */
    @PostMapping(value = "/{subscriptionId}", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public Map<String, String> selfServiceSubscriptionUpgrade(@NotNull @PathVariable String subscriptionId,
                                                              @Valid @RequestBody AddCard addCard,
                                                              @RequestParam(value = "attemptRun", required = false) boolean attemptRun) {
        log.info("Self-Service subscription upgrade process execution request : {}", subscriptionId);
        Optional<Contract> contract = validateSelfServiceSubscriptionUpgrade(subscriptionId);
        // Reached when contracts exist for the id but none is ACTIVE_SUBSCRIPTION. When there are
        // no contracts at all, the helper has already thrown.
        if(contract.isEmpty()) throw new IllegalArgumentException(format(INVALID_SUBSCRIPTION_ID_CONTRACT_NOT_FOUND, subscriptionId));
        if (!TEAMS_PLAN.equals(contract.get().getProductName())) {
            throw new IllegalArgumentException(format("Cannot self upgrade from subscription id %s of plan %s",
                    subscriptionId, contract.get().getProductName()));
        }
        // Runs after the plan check, so a contract on another product is refused before the
        // account permission is tested.
        authUtilService.validateSelfServiceSubscriptionUpdate(contract.get().getAccountId());

        return selfServiceSubscriptionUpgradeProcess.createAndExecute(contract.get(), addCard.getCardToken(), attemptRun);
    }

    @PostMapping(value = "/{subscriptionId}", headers = "Upgrade-Type=ENTERPRISE", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public Map<String, String> selfServiceToEnterpriseSubscriptionUpgrade(@NotNull @PathVariable String subscriptionId,
                                                                          @Valid @RequestBody CreateSubscription createSubscription,
                                                                          @RequestParam(value = "attemptRun", required = false) boolean attemptRun) {
        log.info("Self-Service subscription : {} to enterprise subscription upgrade process execution request : {}",
                subscriptionId, createSubscription);
        // Same contract lookup as the card variant, but no product name is required here.
        Optional<Contract> contract = validateSelfServiceSubscriptionUpgrade(subscriptionId);
        if(contract.isEmpty()) throw new IllegalArgumentException(format(INVALID_SUBSCRIPTION_ID_CONTRACT_NOT_FOUND, subscriptionId));
        authUtilService.validateSelfServiceSubscriptionUpdate(contract.get().getAccountId());
        // The config is resolved from the requested plan id as an Enterprise plan type and is
        // reused by the request validation below.
        final SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(createSubscription.getPlanId(), ChargebeePlan.PlanType.Enterprise);
        authUtilService.validateEnterpriseSubscriptionCreate(contract.get().getAccountId());
        // Passed as a mutable holder to validateBillingAccountHierarchy. Whatever value it holds
        // afterwards is forwarded to the process as the child-account flag.
        AtomicBoolean isSubscriptionForChildAccount = new AtomicBoolean(false);
        validateBillingAccountHierarchy(createSubscription, isSubscriptionForChildAccount);
        // The validation combines the requested plan id and config with the provider id of the
        // existing contract.
        validateCreateSubscriptionRequest(createSubscription.getPlanId(), contract.get().getProviderId(),
                createSubscription, subscriptionConfig);
        return selfServiceToEnterpriseUpgradeProcess.createAndExecute(contract.get(),
                createSubscription, isSubscriptionForChildAccount.get(), attemptRun);
    }

    /**
     * Throws when the lookup finds no contracts, and otherwise returns the first contract whose
     * status is ACTIVE_SUBSCRIPTION. For example, a set holding one suspended and one active
     * contract yields the active one, while a set of only suspended contracts yields an empty
     * Optional.
     */
    private Optional<Contract> validateSelfServiceSubscriptionUpgrade(String subscriptionId) {
        Set<Contract> contracts = contractService.findContract(null, subscriptionId, true);
        if(CollectionUtils.isEmpty(contracts))
            throw new IllegalArgumentException(format(INVALID_SUBSCRIPTION_ID_CONTRACT_NOT_FOUND, subscriptionId));
        return contracts.stream()
                .filter(contract -> contract.getStatus().equals(Status.ACTIVE_SUBSCRIPTION))
                .findFirst();
    }

    @Value
    public static class AddCard {
        @NotBlank(message = "cardToken is mandatory for self-service upgrade")
        String cardToken;
    }
}
