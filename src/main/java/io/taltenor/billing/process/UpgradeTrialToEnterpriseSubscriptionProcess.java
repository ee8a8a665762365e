/*
 * Upgrades a trial account to an enterprise subscription in a chain of steps linked by @Next:
 * trialUpgrade, then manageContractStateChange, convertBillingModeToEnterprise,
 * createEnterpriseSubscriptionContract and finish. The steps create the provider subscription,
 * cancel the trial contract for upgrade, switch the account's billing mode to Enterprise, open an
 * active contract for the new subscription and move the trial contract's billable resources onto
 * it. All steps share one TrialUpgradeContext: the caller supplies tmpContract and trialContract,
 * and each step records ids that later steps read. On an exception, rollbackTrialUpgrade uses
 * those recorded ids to undo only what was actually created.
 */
package io.taltenor.billing.process;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.controller.EnterpriseSubscriptionController;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.billableresource.BillableResource;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.billableresource.CreateBillableResource;
import io.taltenor.billing.domain.billableresource.UpdateBillableResource;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SelfServiceSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@io.taltenor.processing.stereotypes.Process("Upgrade Trial Subscription To Enterprise Subscription Process")
public class UpgradeTrialToEnterpriseSubscriptionProcess {

    public static final String PROVIDER = "CHARGEBEE";

    private final AccountService accountService;

    private final ContractService contractService;

    private final SubscriptionConfigService subscriptionConfigService;

    private final EnterpriseSubscriptionService enterpriseSubscriptionService;

    private final BillableResourceService billableResourceService;

    public UpgradeTrialToEnterpriseSubscriptionProcess(AccountService accountService,
            ContractService contractService,
            SubscriptionConfigService subscriptionConfigService,
            SelfServiceSubscriptionService selfServiceSubscriptionService,
            EnterpriseSubscriptionService enterpriseSubscriptionService,
            BillableResourceService billableResourceService) {
        this.accountService = accountService;
        this.contractService = contractService;
        this.subscriptionConfigService = subscriptionConfigService;
        this.enterpriseSubscriptionService = enterpriseSubscriptionService;
        this.billableResourceService = billableResourceService;
    }

    /**
     * Looks up the Enterprise plan config for the requested plan id, then creates the subscription
     * under tmpContract's provider id. The new subscription id and customer id go into the
     * context, and createEnterpriseSubscriptionContract later reads both.
     */
    @Step("Trial Upgrade ")
    @Next("manageContractStateChange")
    public ProcessResult<Map<String, String>> trialUpgrade(
            final TrialUpgradeContext context,
            EnterpriseSubscriptionController.CreateSubscription createSubscriptionRequest) {

        Map<String, String> processInfo = new HashMap<>();

        // create Enterprise Subscription in Chargebee
        SubscriptionConfig subscriptionConfig =
                subscriptionConfigService.getSubscriptionConfig(createSubscriptionRequest.getPlanId(),
                        ChargebeePlan.PlanType.Enterprise);

        Optional<Subscription> enterpriseSubscription =
                enterpriseSubscriptionService.createEnterpriseSubscription(context.getTmpContract().getProviderId(),
                        createSubscriptionRequest, subscriptionConfig);

        // An empty result throws, so enterpriseSubscriptionId stays null and rollback skips
        // deleting a subscription.
        enterpriseSubscription.ifPresentOrElse(createdSubscription -> {
            context.setEnterpriseSubscriptionId(createdSubscription.getId());
            context.setProviderId(createdSubscription.getCustomer_id());
        }, () -> {
            throw new IllegalArgumentException("EnterpriseSubscription failed to create ");
        });
        processInfo.put("status", "COMPLETED");
        return ProcessResult.value(processInfo).success();
    }

    /**
     * Must run before convertBillingModeToEnterprise, because it reloads the cancelled trial
     * contract to record its accountId as billingAccountId. The next step and the rollback both
     * read that id.
     */
    @Step("Manage Contract State Change")
    @Next("convertBillingModeToEnterprise")
    private void manageContractStateChange(TrialUpgradeContext context) {
        contractService.manageContractStateChange(context.getTrialContract(), false, Status.CANCELLED_FOR_UPGRADE,
                false);

        // The contract is read back after the state change rather than taken from the context. If
        // the lookup fails, the process fails here.
        Optional<Contract> cancelledContract = contractService.getContractById(context.getTrialContract().getId());
        cancelledContract.ifPresentOrElse(contract -> context.setBillingAccountId(cancelledContract.get().getAccountId()),
                () -> {
                    throw new IllegalArgumentException("Contract not found ");
                });
    }

    /**
     * A missing account is skipped without an error, so the process goes on with the billing mode
     * unchanged.
     */
    @Step("Convert Billing Mode To Enterprise")
    @Next("createEnterpriseSubscriptionContract")
    private void convertBillingModeToEnterprise(TrialUpgradeContext context) {
        Optional<Account> account = accountService.getAccountById(context.getBillingAccountId());
        account.ifPresent(accountToUpdate -> accountService.setBillingMode(accountToUpdate, BillingMode.Enterprise));
    }

    @Step("Create Enterprise Subscription Contract")
    @Next("finish")
    private void createEnterpriseSubscriptionContract(TrialUpgradeContext context,
            EnterpriseSubscriptionController.CreateSubscription createSubscriptionRequest) {
        // The contract owner depends on the child-account flag: when it is true, the paid-for
        // account owns the contract, otherwise the paid-by account does. A malformed id string
        // makes UUID.fromString throw, and a null flag throws when it is unboxed.
        Contract contract = contractService.createContract(
                context.getIsSubscriptionForChildAccount()
                        ? UUID.fromString(createSubscriptionRequest.getPaidForBillingAccountId())
                        : UUID.fromString(createSubscriptionRequest.getPaidByBillingAccountId()),
                Provider.CHARGEBEE,
                context.getProviderId(), context.getEnterpriseSubscriptionId(), createSubscriptionRequest.getPlanId(),
                Status.ACTIVE_SUBSCRIPTION);
        // The new contract id is recorded before tmpContract's state is changed. That way, if
        // anything fails from here on, the rollback can find and delete the new contract.
        context.setNewContractId(contract.getId());
        contractService.setContractState(context.getTmpContract(), false);
    }

    /**
     * Re-creates each billable resource of the trial contract on the new contract, then deletes
     * the trial copy. Because create comes before delete, a failure in between leaves the resource
     * on both contracts, and the rollback then removes the new-contract copies.
     */
    @Step("Finish Trial Upgrade")
    private void finish(TrialUpgradeContext context) {
        Set<BillableResource> billableResources = billableResourceService.findByContractId(
                context.getTrialContract().getId());
        billableResources.forEach(billableResource -> {
            CreateBillableResource createBillableResourceRequest = new CreateBillableResource(
                    billableResource.getResourceType(), billableResource.getResourceId());
            billableResourceService.create(context.getNewContractId(), createBillableResourceRequest);
            billableResourceService.delete(billableResource);
        });
    }

    /**
     * Returns the trial to its earlier state whichever step failed. It reactivates the trial
     * contract and sets the billing mode back to SelfService. It then deletes the new contract,
     * the enterprise subscription and the new contract's billable resources, but only when their
     * ids are in the context, and re-enables the trial billable resource. It always returns a
     * failed result.
     */
    @ExceptionHandler
    private ProcessResult<Boolean> rollbackTrialUpgrade(Exception e, TrialUpgradeContext context) {
        log.error("Trial Upgrade failed. revert back created/modified resources", e);
        // revert trial contract state
        contractService.manageContractStateChange(context.getTrialContract(), true, Status.ACTIVE_SUBSCRIPTION, true);
        // set billing mode back to self service
        accountService.getAccountById(context.getBillingAccountId())
                .ifPresent(accountToUpdate -> accountService.setBillingMode(accountToUpdate, BillingMode.SelfService));
        // delete new contract
        Optional.ofNullable(context.getNewContractId())
                .ifPresent(contractId ->
                        contractService.getContractById(context.getNewContractId())
                                .ifPresent(contract -> contractService.deleteContract(contract)));
        // Deletion looks up the config by the fixed plan name shown, not by the plan id from the
        // request.
        Optional.ofNullable(context.getEnterpriseSubscriptionId())
                .ifPresent(enterpriseSubscriptionId ->
                        enterpriseSubscriptionService.deleteSubscription(enterpriseSubscriptionId,
                                subscriptionConfigService.getSubscriptionConfig("Taltenor-Enterprise",
                                        ChargebeePlan.PlanType.Enterprise)));
        // delete billable resource created with new Enterprise plan id
        Optional.ofNullable(context.getNewContractId())
                .ifPresent(contractId ->
                        billableResourceService.findByContractId(context.getNewContractId())
                                .forEach(billableResource -> billableResourceService.delete(billableResource)));
        // enable billable resource, associated with trial plan id
        Optional.ofNullable(context.getTrailBillableResourceId())
                .ifPresent(billableResourceId -> billableResourceService.get(billableResourceId)
                        .ifPresent(data -> {
                            UpdateBillableResource updateBillableResource = new UpdateBillableResource(true);
                            billableResourceService.update(data, updateBillableResource);
                        }));
        // Cleanup does not change the outcome: the process still reports failure.
        return ProcessResult.fail();
    }
    @Data
    @Builder
    @Jacksonized
    public static class TrialUpgradeContext {
        String enterpriseSubscriptionId;
        Boolean isSubscriptionForChildAccount;
        UUID billingAccountId;
        UUID canceledContractId;
        UUID newContractId;
        /**
         * Read only by the rollback, to re-enable the trial's billable resource.
         */
        UUID trailBillableResourceId;
        UUID newBillableResourceId;
        String providerId;
        /**
         * Supplies the provider id for the new subscription, and
         * createEnterpriseSubscriptionContract changes its state.
         */
        Contract tmpContract;
        /**
         * The contract that is cancelled for the upgrade and whose billable resources finish
         * moves. The rollback reactivates it.
         */
        Contract trialContract;
    }
}
