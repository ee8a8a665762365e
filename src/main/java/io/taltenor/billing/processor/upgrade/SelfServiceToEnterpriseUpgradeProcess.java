/*
 * Upgrades a self-service subscription to an enterprise one by building and launching a Spring
 * Batch flow job of eight tasklet steps chained with next. The steps share state only through
 * context variables written and read with the setContextVariable and getContextVariable helpers
 * inherited from ProcessBase. Later steps read keys that earlier steps wrote, so the order is
 * fixed. Init stores the inputs, then the steps cancel the old subscription and contract, switch
 * the account's billing mode and create a new contract and enterprise subscription. They then move
 * the billable resources and activate the contract. createAndExecute wires the job, launches it
 * and condenses the execution into a string map for the caller.
 */
package io.taltenor.billing.processor.upgrade;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.controller.ContractController;
import io.taltenor.billing.controller.EnterpriseSubscriptionController.CreateSubscription;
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
import io.taltenor.billing.domain.subscription.CancelSubscription;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SelfServiceSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionCancelMode;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.processor.ProcessBase;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.DuplicateJobException;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.configuration.support.ReferenceJobFactory;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.FlowJobBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.CollectionUtils;

@Configuration
@Slf4j
public class SelfServiceToEnterpriseUpgradeProcess extends ProcessBase {

    /**
     * Used both as the exit code the steps set on failure and as the string compared against the
     * job's BatchStatus in createAndExecute, so it must stay equal to the FAILED status name.
     */
    public static final String EXIT_STATUS_FAILED = "FAILED";
    /**
     * Holds the Contract passed into createAndExecute exactly as given; the cancel-subscription
     * step reads it, and so does the resource-mapping step.
     */
    private final static String CONTRACT_TO_CANCEL_IN_CONTEXT = "contractToCancel";
    private final static String ENTERPRISE_SUBSCRIPTION_ID_IN_CONTEXT = "enterpriseSubscriptionId";
    /**
     * Holds the contract reloaded after its status change; it is set only when the reload finds
     * it.
     */
    private final static String CANCELLED_CONTRACT_IN_CONTEXT = "cancelledContract";
    private final static String CONTRACT_FOR_UPGRADE_IN_CONTEXT = "contractForUpgrade";
    /**
     * Public because it names both a job parameter and a key in the map returned by
     * createAndExecute.
     */
    public final static String BILLING_ACCOUNT_ID = "billingAccountId";
    private final static String UPGRADE_TO_ENTERPRISE_PLAN_ID = "upgradeToEnterprisePlanId";
    private final static String CREATE_ENTERPRISE_SUBSCRIPTION_COMMAND = "createEnterpriseSubscriptionCommand";
    /**
     * Stored as a String and turned back into a boolean with Boolean.parseBoolean in the
     * contract-creation step.
     */
    private final static String IS_SUBSCRIPTION_FOR_CHILD_ACCOUNT = "isSubscriptionForChildAccount";

    private final AccountService accountService;
    private final ContractService contractService;
    private final SubscriptionConfigService subscriptionConfigService;
    private final SelfServiceSubscriptionService selfServiceSubscriptionService;
    private final EnterpriseSubscriptionService enterpriseSubscriptionService;
    private final BillableResourceService billableResourceService;

    @Autowired
    public SelfServiceToEnterpriseUpgradeProcess(JobLauncher jobLauncher, JobRepository jobRepository,
                                               JobRegistry jobRegistry, JobExplorer jobExplorer, PlatformTransactionManager transactionManager,
                                               AccountService accountService, ContractService contractService,
                                               SubscriptionConfigService subscriptionConfigService,
                                               SelfServiceSubscriptionService selfServiceSubscriptionService,
                                               EnterpriseSubscriptionService enterpriseSubscriptionService,
                                               BillableResourceService billableResourceService) {
        super(jobLauncher, jobRepository, jobRegistry, jobExplorer, transactionManager);
        this.accountService = accountService;
        this.contractService = contractService;
        this.subscriptionConfigService = subscriptionConfigService;
        this.selfServiceSubscriptionService = selfServiceSubscriptionService;
        this.enterpriseSubscriptionService = enterpriseSubscriptionService;
        this.billableResourceService = billableResourceService;
    }

    /**
     * The arguments are captured by the tasklet closure and copied into the context when the step
     * runs. The plan id is stored under its own key as well as inside the command, because the
     * activation step reads it directly.
     */
    public Step initUpgradeStep(Contract contractToUpgrade, CreateSubscription createSubscriptionCommand, boolean isSubscriptionForChildAccount) {

        return new StepBuilder("initUpgrade", jobRepository).tasklet((contribution, context) -> {
            try {
                setContextVariable(context, CONTRACT_TO_CANCEL_IN_CONTEXT, contractToUpgrade);
                setContextVariable(context, UPGRADE_TO_ENTERPRISE_PLAN_ID, createSubscriptionCommand.getPlanId());
                setContextVariable(context, CREATE_ENTERPRISE_SUBSCRIPTION_COMMAND, createSubscriptionCommand);
                setContextVariable(context, IS_SUBSCRIPTION_FOR_CHILD_ACCOUNT, String.valueOf(isSubscriptionForChildAccount));
                contribution.setExitStatus(ExitStatus.COMPLETED);
            } catch (Exception e) {
                // Any exception while storing the values becomes a FAILED exit status carrying the
                // exception message rather than an error thrown out of the tasklet.
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Could not initialize billing onboarding : %s", e.getMessage())));
            }
            return RepeatStatus.FINISHED;
        }, transactionManager).build();
    }

    /**
     * Finds the self-service subscription for the stored contract and cancels it immediately. Each
     * failure path sets a FAILED exit status with its own description and returns FINISHED: an
     * unknown config, a missing subscription or an empty cancellation result. The success path
     * only logs and sets no exit status itself.
     */
    public Step cancelSelfServiceSubscriptionStep() {

        return new StepBuilder("cancelSelfServiceSubscription", jobRepository).tasklet((contribution, context) -> {
            Contract contractToCancel = getContextVariable(context, CONTRACT_TO_CANCEL_IN_CONTEXT, Contract.class);
            SubscriptionConfig subscriptionConfig;
            try {
                // The config is looked up by the contract's product name with the SelfService plan
                // type; an IllegalArgumentException from the lookup ends the step as FAILED with
                // the lookup's message.
                subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contractToCancel.getProductName(), ChargebeePlan.PlanType.SelfService);
            } catch (IllegalArgumentException e) {
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, e.getMessage()));
                return RepeatStatus.FINISHED;
            }
            // The contract's product id is used as the subscription id, and the same value appears
            // in the not-found message.
            Optional<Subscription> subscription = selfServiceSubscriptionService.getSubscription(contractToCancel.getProductId(), subscriptionConfig);
            if (subscription.isEmpty()) {
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Subscription not found for id : %s", contractToCancel.getProductId())));
                return RepeatStatus.FINISHED;
            }
            CancelSubscription cancelSubscriptionCommand = new CancelSubscription(false, SubscriptionCancelMode.IMMEDIATE, null);
            Optional<Subscription> cancelledSubscription = selfServiceSubscriptionService.cancelSubscription(subscription.get(), cancelSubscriptionCommand, subscriptionConfig);

            if (cancelledSubscription.isEmpty()) {
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, "Subscription could not be cancelled"));
                return RepeatStatus.FINISHED;
            }
            log.info("Subscription with id : {} cancelled successfully", cancelledSubscription.get().getId());
            return RepeatStatus.FINISHED;
        }, transactionManager).build();
    }

    /**
     * Sets the stored contract's status to CANCELLED_FOR_UPGRADE through the contract service.
     */
    public Step cancelSelfServiceSubscriptionContractStep() {
        return new StepBuilder("cancelSelfServiceSubscriptionContract", jobRepository).tasklet((contribution, context) -> {
            Contract contractToCancel = getContextVariable(context, CONTRACT_TO_CANCEL_IN_CONTEXT, Contract.class);
            try {
                contractService.manageContractStateChange(contractToCancel, false, Status.CANCELLED_FOR_UPGRADE, false);
                // Reloads the contract by id so the later steps work from the persisted state
                // rather than the pre-cancellation object. If the reload finds nothing, the step
                // still reports COMPLETED without setting the cancelled-contract key.
                Optional<Contract> cancelledContract = contractService.getContractById(contractToCancel.getId());
                cancelledContract.ifPresent(contract -> setContextVariable(context, CANCELLED_CONTRACT_IN_CONTEXT, contract));
                contribution.setExitStatus(ExitStatus.COMPLETED);
            } catch (Exception e) {
                // The failure description names the product id, not the exception message, so the
                // underlying error is not carried into the result map.
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Failed to cancel contract for subscription : %s", contractToCancel.getProductId())));
            }
            return RepeatStatus.FINISHED;
        }, transactionManager).build();
    }

    /**
     * Switches the owning account of the cancelled contract to Enterprise billing mode. If no
     * account exists for that id, nothing is changed and the step still completes.
     */
    public Step convertBillingModeToEnterpriseStep() {

        return new StepBuilder("convertBillingModeToEnterprise", jobRepository).tasklet((contribution, context) -> {
            Contract cancelledContract = getContextVariable(context, CANCELLED_CONTRACT_IN_CONTEXT, Contract.class);
            try {
                Optional<Account> account = accountService.getAccountById(cancelledContract.getAccountId());
                account.ifPresent(accountToUpdate -> accountService.setBillingMode(accountToUpdate, BillingMode.Enterprise));
                contribution.setExitStatus(ExitStatus.COMPLETED);
            } catch (Exception e) {
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Failed to convert billing mode to Enterprise for billing account : %s", cancelledContract.getAccountId())));
            }

            return RepeatStatus.FINISHED;
        }, transactionManager).build();
    }

    /**
     * Creates the new contract that the enterprise subscription will hang on. It starts in
     * NO_SUBSCRIPTION and is only moved to ACTIVE_SUBSCRIPTION by the final step.
     */
    public Step createEnterpriseSubscriptionContractStep() {

        return new StepBuilder("createEnterpriseSubscriptionContract", jobRepository).tasklet((contribution, context) -> {
            Contract cancelledContract = getContextVariable(context, CANCELLED_CONTRACT_IN_CONTEXT, Contract.class);
            CreateSubscription createEnterpriseSubscription = getContextVariable(context, CREATE_ENTERPRISE_SUBSCRIPTION_COMMAND, CreateSubscription.class);
            String isSubscriptionForChildAccount = getContextVariable(context, IS_SUBSCRIPTION_FOR_CHILD_ACCOUNT, String.class);
            try {
                // The owner is chosen by the stored flag: with "true" the paid-for billing account
                // id is used, otherwise the paid-by id. A malformed id makes UUID.fromString throw
                // IllegalArgumentException, which is caught and turned into FAILED.
                Contract contract = contractService.createContract(
                        Boolean.parseBoolean(isSubscriptionForChildAccount)
                                ? UUID.fromString(createEnterpriseSubscription.getPaidForBillingAccountId())
                                : UUID.fromString(createEnterpriseSubscription.getPaidByBillingAccountId()),
                        Provider.CHARGEBEE,
                        cancelledContract.getProviderId(),
                        "",
                        "",
                        Status.NO_SUBSCRIPTION);

                setContextVariable(context, CONTRACT_FOR_UPGRADE_IN_CONTEXT, contract);
                contribution.setExitStatus(ExitStatus.COMPLETED);
            } catch (Exception e) {
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Failed to create contract for billing account : %s", cancelledContract.getAccountId())));
            }
            return RepeatStatus.FINISHED;
        }, transactionManager).build();
    }


    /**
     * Creates the enterprise subscription and stores its id for the activation step.
     */
    public Step createEnterpriseSubscriptionStep() {

        return new StepBuilder("createEnterpriseSubscription", jobRepository).tasklet((contribution, context) -> {
            Contract contractForUpgrade = getContextVariable(context, CONTRACT_FOR_UPGRADE_IN_CONTEXT, Contract.class);
            CreateSubscription createEnterpriseSubscription = getContextVariable(context, CREATE_ENTERPRISE_SUBSCRIPTION_COMMAND, CreateSubscription.class);
            SubscriptionConfig subscriptionConfig;
            try {
                // Unlike the cancel step, the config is looked up by the command's plan id with
                // the Enterprise plan type.
                subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(createEnterpriseSubscription.getPlanId(), ChargebeePlan.PlanType.Enterprise);
            } catch (IllegalArgumentException e) {
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, e.getMessage()));
                return RepeatStatus.FINISHED;
            }
            try {
                // The provider id of the new contract is the one copied from the cancelled
                // contract, so the enterprise subscription is created under the same provider
                // customer.
                Optional<Subscription> subscription = enterpriseSubscriptionService.createEnterpriseSubscription(contractForUpgrade.getProviderId(), createEnterpriseSubscription, subscriptionConfig);
                if (subscription.isPresent()) {
                    setContextVariable(context, ENTERPRISE_SUBSCRIPTION_ID_IN_CONTEXT, subscription.get().getId());
                    contribution.setExitStatus(ExitStatus.COMPLETED);
                } else {
                    // An empty result is treated as failure without an exception, and the
                    // description names both the plan and the billing account.
                    contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Could not create enterprise subscription for plan : %s and billing account : %s", createEnterpriseSubscription.getPlanId(), contractForUpgrade.getAccountId())));
                }
            } catch (Exception e) {
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, e.getMessage()));
            }
            return RepeatStatus.FINISHED;
        }, transactionManager).build();
    }

    /**
     * Moves every billable resource from the old contract to the new one. It reads the original
     * contract object, whose id matches the reloaded cancelled contract because the reload used
     * that id.
     */
    public Step mapBillableResourceToEnterpriseSubscriptionStep() {

        return new StepBuilder("mapBillableResourceToEnterpriseSubscription", jobRepository).tasklet((contribution, context) -> {
            Contract cancelledContract = getContextVariable(context, CONTRACT_TO_CANCEL_IN_CONTEXT, Contract.class);
            Contract contractForUpgrade = getContextVariable(context, CONTRACT_FOR_UPGRADE_IN_CONTEXT, Contract.class);
            Set<BillableResource> billableResources = billableResourceService.findByContractId(cancelledContract.getId());
            // A contract with no billable resources fails the step, since the upgraded contract
            // would otherwise be left with nothing to bill.
            if (CollectionUtils.isEmpty(billableResources)) {
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, "Could not find billable resource for subscription id : " + cancelledContract.getProductId() + ", No billable resources to map for subscription id : " + contractForUpgrade.getProductId()));
                return RepeatStatus.FINISHED;
            }
            // Each resource is recreated on the new contract before the old record is deleted. If
            // create throws, the original is still present. Exceptions here are not caught, so
            // they leave the tasklet and Spring Batch marks the step failed.
            billableResources.forEach(billableResource -> {
                var createBillableResourceRequest = new CreateBillableResource(billableResource.getResourceType(), billableResource.getResourceId());
                billableResourceService.create(contractForUpgrade.getId(), createBillableResourceRequest);
                billableResourceService.delete(billableResource);
            });
            contribution.setExitStatus(ExitStatus.COMPLETED);
            return RepeatStatus.FINISHED;
        }, transactionManager).build();
    }

    /**
     * Moves the new contract to ACTIVE_SUBSCRIPTION and attaches the enterprise subscription id
     * and plan id that the earlier steps stored.
     */
    public Step activateEnterpriseSubscriptionContractStep() {

        return new StepBuilder("activateEnterpriseSubscriptionContract", jobRepository).tasklet((contribution, context) -> {
            Contract contractForUpgrade = getContextVariable(context, CONTRACT_FOR_UPGRADE_IN_CONTEXT, Contract.class);
            String upgradeToEnterprisePlanId = getContextVariable(context, UPGRADE_TO_ENTERPRISE_PLAN_ID, String.class);
            String enterpriseSubscriptionId = getContextVariable(context, ENTERPRISE_SUBSCRIPTION_ID_IN_CONTEXT, String.class);
            try {
                contractService.updateContract(contractForUpgrade, new ContractController.UpdateContractCommand(null, enterpriseSubscriptionId, upgradeToEnterprisePlanId, Status.ACTIVE_SUBSCRIPTION));
                contribution.setExitStatus(ExitStatus.COMPLETED);
            } catch (Exception e) {
                contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Failed to update contract for subscription id : %s", contractForUpgrade.getProductId())));
            }
            return RepeatStatus.FINISHED;
        }, transactionManager).build();
    }

    /**
     * Builds the upgrade job, registers it once by name, runs it through the job launcher and
     * reports the outcome. Checked launcher exceptions are rethrown as IllegalArgumentException
     * carrying only the original message.
     */
    public Map<String, String> createAndExecute(Contract selfServiceContract, CreateSubscription createSubscriptionCommand, boolean isSubscriptionForChildAccount, boolean runAttempt) {
        // A one-element array because the anonymous listener can only capture effectively final
        // locals; the listener writes the execution into it.
        final JobExecution[] jobExecution = {null};

        FlowBuilder<FlowJobBuilder> subscriptionUpgradeJobBuilder = new JobBuilder("self-service-enterprise-subscription-upgrade", jobRepository)
                .flow(initUpgradeStep(selfServiceContract, createSubscriptionCommand, isSubscriptionForChildAccount))
                .next(cancelSelfServiceSubscriptionStep())
                .next(cancelSelfServiceSubscriptionContractStep())
                .next(convertBillingModeToEnterpriseStep())
                .next(createEnterpriseSubscriptionContractStep())
                .next(createEnterpriseSubscriptionStep())
                .next(mapBillableResourceToEnterpriseSubscriptionStep())
                .next(activateEnterpriseSubscriptionContractStep())
            ;

        // Keep a handle on the execution so its outcome can be reported after the run
        Job subscriptionUpgradeJob = subscriptionUpgradeJobBuilder.end()
                .listener(new JobExecutionListener() {
                    @Override
                    public void beforeJob(JobExecution jec) {
                        // Set before the first step runs so the handle exists even if only
                        // beforeJob is reached.
                        jobExecution[0] = jec;
                    }

                    @Override
                    public void afterJob(JobExecution jec) {
                        // The execution is handed to ProcessBase's failStepsWithFailedExitCode
                        // after the run, before the result is read below.
                        jobExecution[0] = jec;
                        failStepsWithFailedExitCode(jec);
                    }
                })
                .build();

        try {
            // Every call builds a job with the same name, so only the first one built is
            // registered. Later calls run their own freshly built job directly through the
            // launcher, and the name check avoids the DuplicateJobException path.
            if (!jobRegistry.getJobNames().contains(subscriptionUpgradeJob.getName())) {
                jobRegistry.register(new ReferenceJobFactory(subscriptionUpgradeJob));
            }
        } catch (DuplicateJobException e) {
            log.error("Unable to register subscription upgrade job", e);
        }

        // These parameters identify the job instance: account id, self-service product name and
        // product id. Repeating them without an attempt stamp targets the same instance, and
        // Spring Batch rejects relaunching a completed one with
        // JobInstanceAlreadyCompleteException.
        JobParametersBuilder jobParametersBuilder = new JobParametersBuilder()
            .addString(BILLING_ACCOUNT_ID, selfServiceContract.getAccountId().toString())
            .addString("planId", selfServiceContract.getProductName())
            .addString("subscriptionId", selfServiceContract.getProductId());
        // With runAttempt the current epoch milliseconds are added, making each launch a new job
        // instance even for the same contract.
        if (runAttempt) {
            jobParametersBuilder.addString("attemptedAt", String.valueOf(Instant.now().toEpochMilli()));
        }
        try {
            jobLauncher.run(subscriptionUpgradeJob, jobParametersBuilder.toJobParameters());
        } catch (JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                 JobParametersInvalidException e) {
            log.error("Error executing subscription upgrade process", e);
            throw new IllegalArgumentException(e.getMessage());
        }

        // Writes the execution captured by the listener back to the job repository once the run
        // has returned.
        jobRepository.update(jobExecution[0]);

        Map<String, String> jobExecInfo = new HashMap<>();
        // referenceId is the job execution id, so the caller can look the execution up later.
        jobExecInfo.put("referenceId", String.valueOf(jobExecution[0].getId()));
        jobExecInfo.put("status", String.valueOf(jobExecution[0].getStatus()));
        // The comparison is against the BatchStatus name, so only a job whose overall status is
        // exactly FAILED reports an error. Any other status, such as COMPLETED, gets the billing
        // account id instead; for example status COMPLETED yields referenceId, status and
        // billingAccountId.
        if (!EXIT_STATUS_FAILED.equals(jobExecInfo.get("status"))) {
            jobExecInfo.put(BILLING_ACCOUNT_ID, selfServiceContract.getAccountId().toString());
        } else {
            // The error message is the exit description of the first step execution, in the order
            // getStepExecutions returns them, whose exit code is FAILED. If no step carries that
            // code, the map has no errorMsg entry.
            Optional<String> failureMessage = jobExecution[0].getStepExecutions()
                    .stream()
                    .filter(stepExecution -> EXIT_STATUS_FAILED.equals(stepExecution.getExitStatus().getExitCode()))
                    .map(stepExecution -> stepExecution.getExitStatus().getExitDescription())
                    .findFirst();
            failureMessage.ifPresent(s -> jobExecInfo.put("errorMsg", s));
        }
        log.info("Job Execution Info : {}", jobExecInfo);

        return jobExecInfo;
    }
}
