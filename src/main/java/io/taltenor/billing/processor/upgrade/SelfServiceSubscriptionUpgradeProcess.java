/*
 * Builds and runs a Spring Batch job that moves a self-service contract onto the GROWTH_PLAN plan.
 * It adds a card to the payment profile, cancels the current subscription at once and marks its
 * contract CANCELLED_FOR_UPGRADE. It then creates a new contract and a growth subscription, moves
 * billable resources to the new contract and activates it. Steps hand values forward through
 * context keys, so each step must run after the step that writes the keys it reads.
 * createAndExecute launches the job and returns a map with referenceId, status and either
 * billingAccountId or errorMsg; resume restarts an earlier execution.
 */
package io.taltenor.billing.processor.upgrade;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.controller.ContractController;
import io.taltenor.billing.controller.SelfServiceSubscriptionController;
import io.taltenor.billing.domain.billableresource.BillableResource;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.billableresource.CreateBillableResource;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.paymentprofile.PaymentProfile;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.CancelSubscription;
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
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.launch.NoSuchJobExecutionException;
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

@Slf4j
@Configuration
public class SelfServiceSubscriptionUpgradeProcess extends ProcessBase {

    /**
     * Compared both with step exit codes and with the job's BatchStatus name, which is also the
     * text FAILED for a failed run.
     */
    public static final String EXIT_STATUS_FAILED = "FAILED";
    /**
     * Context keys carry values between steps; for example, CONTRACT_FOR_UPGRADE_IN_CONTEXT is
     * written by createGrowthSubscriptionContract and read by the last three steps.
     */
    private static final String CONTRACT_TO_CANCEL_IN_CONTEXT = "contractToCancel";
    /**
     * Used both to look up the growth subscription config and as the product name stored on the
     * activated contract.
     */
    public static final String GROWTH_PLAN = "Taltenor-Pay-As-You-Go";
    private static final String GROWTH_SUBSCRIPTION_ID_IN_CONTEXT = "growthSubscriptionId";
    private static final String CANCELLED_CONTRACT_IN_CONTEXT = "cancelledContract";
    private static final String CONTRACT_FOR_UPGRADE_IN_CONTEXT = "contractForUpgrade";
    /**
     * Used both as a job parameter name and as a result-map key; resume reads the account id back
     * from the job parameters under this name.
     */
    public static final String BILLING_ACCOUNT_ID = "billingAccountId";
    private static final String PAYMENT_CARD_TOKENIZED = "paymentCardTokenized";

    private final ContractService contractService;
    private final PaymentProfileService paymentProfileService;
    private final SubscriptionConfigService subscriptionConfigService;
    private final SelfServiceSubscriptionService selfServiceSubscriptionService;
    private final BillableResourceService billableResourceService;

    /**
     * The five batch collaborators go to ProcessBase, from which the steps and launch code read
     * jobRepository, transactionManager, jobLauncher, jobRegistry and jobExplorer.
     */
    @Autowired
    public SelfServiceSubscriptionUpgradeProcess(JobLauncher jobLauncher,
                                                 JobRepository jobRepository,
                                                 JobRegistry jobRegistry,
                                                 JobExplorer jobExplorer,
                                                 PlatformTransactionManager transactionManager,
                                                 ContractService contractService,
                                                 PaymentProfileService paymentProfileService,
                                                 SubscriptionConfigService subscriptionConfigService,
                                                 SelfServiceSubscriptionService selfServiceSubscriptionService,
                                                 BillableResourceService billableResourceService) {
        super(jobLauncher, jobRepository, jobRegistry, jobExplorer, transactionManager);
        this.contractService = contractService;
        this.paymentProfileService = paymentProfileService;
        this.subscriptionConfigService = subscriptionConfigService;
        this.selfServiceSubscriptionService = selfServiceSubscriptionService;
        this.billableResourceService = billableResourceService;
    }

    /**
     * The contract and token are captured by the tasklet when the step is built, and storing them
     * in context is what makes them visible to later steps.
     */
    public Step initUpgradeStep(Contract contractToUpgrade, String paymentCardToken) {
        return new StepBuilder("initUpgrade", jobRepository)
                .tasklet((contribution, context) -> {
                    try {
                        // Stored under the to-cancel key; addPaymentCard, cancelTeamsSubscription,
                        // cancelTeamsSubscriptionContract and mapBillableResource all read the
                        // contract from here.
                        setContextVariable(context, CONTRACT_TO_CANCEL_IN_CONTEXT, contractToUpgrade);
                        setContextVariable(context, PAYMENT_CARD_TOKENIZED, paymentCardToken);
                        contribution.setExitStatus(ExitStatus.COMPLETED);
                    } catch (Exception e) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Could not initialize billing onboarding : %s", e.getMessage())));
                    }
                    return RepeatStatus.FINISHED;
                }, transactionManager)
                .build();
    }

    /**
     * Cancels the provider subscription behind the contract being upgraded. The config is looked
     * up by the contract's product name with the SelfService plan type, and the subscription is
     * found by the contract's product id.
     */
    public Step cancelTeamsSubscriptionStep() {
        return new StepBuilder("cancelTeamsSubscription", jobRepository)
                .tasklet((contribution, context) -> {
                    Contract contractToCancel = getContextVariable(context, CONTRACT_TO_CANCEL_IN_CONTEXT, Contract.class);

                    SubscriptionConfig subscriptionConfig;

                    try {
                        subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contractToCancel.getProductName(), ChargebeePlan.PlanType.SelfService);
                    } catch (IllegalArgumentException e) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, e.getMessage()));
                        return RepeatStatus.FINISHED;
                    }

                    Optional<Subscription> subscription = selfServiceSubscriptionService.getSubscription(contractToCancel.getProductId(), subscriptionConfig);

                    if (subscription.isEmpty()) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Subscription not found for id : %s", contractToCancel.getProductId())));
                        return RepeatStatus.FINISHED;
                    }

                    // IMMEDIATE cancel mode ends the old subscription now, so the growth
                    // subscription created later does not overlap a running one.
                    CancelSubscription cancelSubscriptionCommand = new CancelSubscription(false, SubscriptionCancelMode.IMMEDIATE, null);

                    Optional<Subscription> cancelledSubscription = selfServiceSubscriptionService.cancelSubscription(subscription.get(), cancelSubscriptionCommand, subscriptionConfig);

                    if (cancelledSubscription.isEmpty()) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, "Subscription could not be cancelled"));
                        return RepeatStatus.FINISHED;
                    }

                    // On success this step leaves the exit status unset, unlike the other steps.
                    // Exceptions from getSubscription or cancelSubscription are not caught here,
                    // so they propagate out of the tasklet.
                    log.info("Subscription with id : {} cancelled successfully", cancelledSubscription.get().getId());
                    return RepeatStatus.FINISHED;

                }, transactionManager).build();
    }

    /**
     * Moves the old contract to CANCELLED_FOR_UPGRADE, then re-reads it by id so that later steps
     * see its stored state.
     */
    public Step cancelTeamsSubscriptionContractStep() {
        return new StepBuilder("cancelTeamsSubscriptionContract", jobRepository)
                .tasklet((contribution, context) -> {
                    Contract contractToCancel = getContextVariable(context, CONTRACT_TO_CANCEL_IN_CONTEXT, Contract.class);

                    try {
                        contractService.manageContractStateChange(contractToCancel, false, Status.CANCELLED_FOR_UPGRADE, false);

                        Optional<Contract> cancelledContract = contractService.getContractById(contractToCancel.getId());
                        // If the reload finds nothing, the cancelled-contract key stays unset
                        // while the step still completes, and createGrowthSubscriptionContract
                        // depends on that key.
                        cancelledContract.ifPresent(contract -> setContextVariable(context, CANCELLED_CONTRACT_IN_CONTEXT, contract));

                        contribution.setExitStatus(ExitStatus.COMPLETED);
                    } catch (Exception e) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Failed to cancel contract for subscription : %s", contractToCancel.getProductId())));
                    }

                    return RepeatStatus.FINISHED;
                }, transactionManager)
                .build();
    }

    /**
     * Creates the replacement contract for the same account and provider id with
     * Status.NO_SUBSCRIPTION; it is activated only in the last step.
     */
    public Step createGrowthSubscriptionContractStep() {
        return new StepBuilder("createGrowthSubscriptionContract", jobRepository)
                .tasklet((contribution, context) -> {
                    Contract cancelledContract = getContextVariable(context, CANCELLED_CONTRACT_IN_CONTEXT, Contract.class);

                    try {
                        // The provider id is copied from the cancelled contract, so the later
                        // payment-profile lookup by the new contract's provider id reaches the
                        // profile the card was added to.
                        Contract contract = contractService.createContract(cancelledContract.getAccountId(), Provider.CHARGEBEE, cancelledContract.getProviderId(), "", "", Status.NO_SUBSCRIPTION);

                        setContextVariable(context, CONTRACT_FOR_UPGRADE_IN_CONTEXT, contract);

                        contribution.setExitStatus(ExitStatus.COMPLETED);
                    } catch (Exception e) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
                                String.format("Failed to create contract for billing account : %s", cancelledContract.getAccountId())));
                    }

                    return RepeatStatus.FINISHED;
                }, transactionManager)
                .build();
    }

    /**
     * Runs second, before anything is cancelled, so a rejected card fails the job while the old
     * subscription and contract are untouched.
     */
    public Step addPaymentCardStep() {
        return new StepBuilder("addPaymentCardStep", jobRepository)
                .tasklet((contribution, context) -> {
                    Contract contractToCancel = getContextVariable(context, CONTRACT_TO_CANCEL_IN_CONTEXT, Contract.class);
                    String paymentCardToken = getContextVariable(context, PAYMENT_CARD_TOKENIZED, String.class);

                    try {
                        // An empty result and a thrown exception are treated alike: both log the
                        // provider id and set the same FAILED message.
                        Optional<PaymentProfile> paymentProfile = paymentProfileService.updatePaymentProfileAddCard(contractToCancel.getProviderId(), paymentCardToken);

                        if (paymentProfile.isEmpty()) {
                            log.error("Could not add credit card for customer : {}", contractToCancel.getProviderId());
                            contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Could not add credit card for customer : %s", contractToCancel.getProviderId())));
                        } else {
                            contribution.setExitStatus(ExitStatus.COMPLETED);
                        }
                    } catch (Exception e) {
                        log.error("Could not add credit card for customer : {}", contractToCancel.getProviderId());
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Could not add credit card for customer : %s", contractToCancel.getProviderId())));
                    }

                    return RepeatStatus.FINISHED;
                }, transactionManager)
                .build();
    }

    /**
     * Creates the subscription on the growth plan for the new contract, using its payment profile,
     * and stores the resulting subscription id for the activation step.
     */
    public Step createGrowthSubscriptionStep() {
        return new StepBuilder("createGrowthSubscription", jobRepository)
                .tasklet((contribution, context) -> {
                    Contract contractForUpgrade = getContextVariable(context, CONTRACT_FOR_UPGRADE_IN_CONTEXT, Contract.class);

                    SubscriptionConfig subscriptionConfig;

                    try {
                        subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(GROWTH_PLAN, ChargebeePlan.PlanType.SelfService);
                    } catch (IllegalArgumentException e) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, e.getMessage()));
                        return RepeatStatus.FINISHED;
                    }

                    // The profile is fetched again here, not passed on from addPaymentCard, so the
                    // subscription is created against the profile as it now stands after the card
                    // was added.
                    Optional<PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(contractForUpgrade.getProviderId());

                    if (paymentProfile.isEmpty()) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Could not fetch payment profile for id %s", contractForUpgrade.getProviderId())));
                        return RepeatStatus.FINISHED;
                    }

                    // The request carries the account id as a string together with the provider id
                    // of the new contract.
                    var createSubscriptionRequest = new SelfServiceSubscriptionController.CreateSubscription(contractForUpgrade.getAccountId().toString(), contractForUpgrade.getProviderId());

                    try {
                        Optional<Subscription> subscription = selfServiceSubscriptionService.createSelfServiceSubscription(contractForUpgrade, paymentProfile.get(), createSubscriptionRequest, subscriptionConfig);
                        if (subscription.isPresent()) {
                            // activateGrowthSubscriptionContract reads this id to link the
                            // contract to the subscription.
                            setContextVariable(context, GROWTH_SUBSCRIPTION_ID_IN_CONTEXT, subscription.get().getId());
                            contribution.setExitStatus(ExitStatus.COMPLETED);
                        } else {
                            contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
                                    String.format("Could not create self service subscription for plan : %s and billing account : %s", GROWTH_PLAN, contractForUpgrade.getAccountId())));
                        }
                    } catch (Exception e) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, e.getMessage()));
                    }

                    return RepeatStatus.FINISHED;
                }, transactionManager)
                .build();
    }

    /**
     * Re-points every billable resource of the old contract to the new one by creating a copy on
     * the new contract and deleting the original.
     */
    public Step mapBillableResourceToGrowthSubscriptionStep() {
        return new StepBuilder("mapBillableResourceToGrowthSubscription", jobRepository)
                .tasklet((contribution, context) -> {
                    // Read from the to-cancel key, not the cancelled-contract key; both hold a
                    // contract with the same id, which is all this step uses.
                    Contract cancelledContract = getContextVariable(context, CONTRACT_TO_CANCEL_IN_CONTEXT, Contract.class);
                    Contract contractForUpgrade = getContextVariable(context, CONTRACT_FOR_UPGRADE_IN_CONTEXT, Contract.class);

                    Set<BillableResource> billableResources = billableResourceService.findByContractId(cancelledContract.getId());
                    // A contract with no billable resources fails the upgrade here, after the old
                    // subscription has already been cancelled and the new one created.
                    if (CollectionUtils.isEmpty(billableResources)) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, "Could not find billable resource for subscription id : " + cancelledContract.getProductId() +
                                ", No billable resources to map for subscription id : " + contractForUpgrade.getProductId()));
                        return RepeatStatus.FINISHED;
                    }

                    // Each copy is created before its original is deleted. This block has no try,
                    // so an exception from create or delete fails the step by propagating.
                    billableResources.forEach(billableResource -> {
                        var createBillableResourceRequest = new CreateBillableResource(billableResource.getResourceType(), billableResource.getResourceId());
                        billableResourceService.create(contractForUpgrade.getId(), createBillableResourceRequest);
                        billableResourceService.delete(billableResource);
                    });

                    contribution.setExitStatus(ExitStatus.COMPLETED);
                    return RepeatStatus.FINISHED;
                }, transactionManager)
                .build();
    }

    /**
     * Last step: links the new contract to the growth subscription and plan and sets it to
     * ACTIVE_SUBSCRIPTION.
     */
    public Step activateGrowthSubscriptionContractStep() {
        return new StepBuilder("activateGrowthSubscriptionContract", jobRepository)
                .tasklet((contribution, context) -> {
                    Contract contractForUpgrade = getContextVariable(context, CONTRACT_FOR_UPGRADE_IN_CONTEXT, Contract.class);
                    String growthSubscriptionId = getContextVariable(context, GROWTH_SUBSCRIPTION_ID_IN_CONTEXT, String.class);

                    try {
                        // The command's first argument is null; the others are the subscription id
                        // from context, GROWTH_PLAN and the active status.
                        contractService.updateContract(
                                contractForUpgrade,
                                new ContractController.UpdateContractCommand(
                                        null,
                                        growthSubscriptionId,
                                        GROWTH_PLAN,
                                        Status.ACTIVE_SUBSCRIPTION
                                )
                        );

                        contribution.setExitStatus(ExitStatus.COMPLETED);
                    } catch (Exception e) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Failed to update contract for subscription id : %s", contractForUpgrade.getProductId())));
                    }

                    return RepeatStatus.FINISHED;
                }, transactionManager)
                .build();
    }

    /**
     * Builds the job, registers it if needed, runs it with parameters taken from the contract, and
     * turns the resulting execution into a result map. When runAttempt is true, a new job instance
     * is created even if the same contract was launched before.
     */
    public Map<String, String> createAndExecute(Contract selfServiceContract, String paymentCardToken, boolean runAttempt) {
        // A one-element array lets the anonymous listener hand the execution back, because a local
        // variable cannot be reassigned from inside it.
        final JobExecution[] jobExecution = {null};

        // Chained in a fixed order. The card is added before any cancellation, and the new
        // contract is created before the subscription, resource move and activation that read its
        // context key.
        var subscriptionUpgradeJobBuilder = new JobBuilder("self-service-subscription-upgrade", jobRepository)
                .flow(initUpgradeStep(selfServiceContract, paymentCardToken))
                .next(addPaymentCardStep())
                .next(cancelTeamsSubscriptionStep())
                .next(cancelTeamsSubscriptionContractStep())
                .next(createGrowthSubscriptionContractStep())
                .next(createGrowthSubscriptionStep())
                .next(mapBillableResourceToGrowthSubscriptionStep())
                .next(activateGrowthSubscriptionContractStep());

        Job subscriptionUpgradeJob = subscriptionUpgradeJobBuilder.end()
                .listener(new JobExecutionListener() {
                    @Override
                    public void beforeJob(JobExecution beforeJobExecution) {
                        jobExecution[0] = beforeJobExecution;
                    }

                    @Override
                    public void afterJob(JobExecution afterJobExecution) {
                        // The listener overwrites the holder with the finished execution, then
                        // applies failStepsWithFailedExitCode to it before createAndExecute reads
                        // it.
                        jobExecution[0] = afterJobExecution;
                        failStepsWithFailedExitCode(afterJobExecution);
                    }

                }).build();

        try {
            // The registry keeps the job registered by the first call under this name; later calls
            // skip registration, so DuplicateJobException is only logged if it still occurs.
            if (!jobRegistry.getJobNames().contains(subscriptionUpgradeJob.getName())) {
                jobRegistry.register(new ReferenceJobFactory(subscriptionUpgradeJob));
            }
        } catch (DuplicateJobException e) {
            log.error("Unable to register subscription upgrade job", e);
        }

        // These three values identify the job instance. Relaunching the same contract without
        // runAttempt reuses them, and a completed instance then raises
        // JobInstanceAlreadyCompleteException.
        JobParametersBuilder jobParametersBuilder = new JobParametersBuilder()
                .addString(BILLING_ACCOUNT_ID, selfServiceContract.getAccountId().toString())
                .addString("planId", selfServiceContract.getProductName())
                .addString("subscriptionId", selfServiceContract.getProductId());

        if (runAttempt) {
            // Adding the current epoch milliseconds makes the parameter set differ on every call,
            // so the launcher starts a new instance.
            jobParametersBuilder.addString("attemptedAt", String.valueOf(Instant.now().toEpochMilli()));
        }

        try {
            jobLauncher.run(subscriptionUpgradeJob, jobParametersBuilder.toJobParameters());
        } catch (JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException | JobParametersInvalidException e) {
            log.error("Error executing subscription upgrade process", e);
            throw new IllegalArgumentException(e.getMessage());
        }

        // Persists the execution as left after afterJob, so any changes made by
        // failStepsWithFailedExitCode are stored.
        jobRepository.update(jobExecution[0]);
        Map<String, String> jobExecInfo = new HashMap<>();
        jobExecInfo.put("referenceId", String.valueOf(jobExecution[0].getId()));
        jobExecInfo.put("status", String.valueOf(jobExecution[0].getStatus()));
        // The status is the BatchStatus name, for example COMPLETED or FAILED. Any status other
        // than FAILED, such as STOPPED, is reported with the billing account id.
        if (!EXIT_STATUS_FAILED.equals(jobExecInfo.get("status"))) {
            jobExecInfo.put(BILLING_ACCOUNT_ID, selfServiceContract.getAccountId().toString());
        } else {
            // The first step execution whose exit code is FAILED supplies its exit description as
            // errorMsg; if no step has that code, errorMsg is left out.
            Optional<String> failureMessage = jobExecution[0].getStepExecutions().stream()
                    .filter(stepExecution -> EXIT_STATUS_FAILED.equals(stepExecution.getExitStatus().getExitCode()))
                    .map(stepExecution -> stepExecution.getExitStatus().getExitDescription())
                    .findFirst();

            failureMessage.ifPresent(s -> jobExecInfo.put("errorMsg", s));
        }

        log.info("Job Execution Info : {}", jobExecInfo);

        return jobExecInfo;
    }

    @Override
    public Map<String, String> resume(Long jobExecutionId) {
        Map<String, String> jobExecInfo = new HashMap<>();
        try {
            // The referenceId returned is the id of the new execution, not the id passed in.
            Long executionId = jobOperator.restart(jobExecutionId);
            jobExecInfo.put("referenceId", String.valueOf(executionId));
            JobExecution jobExecution = jobExplorer.getJobExecution(executionId);
            // A missing execution or a FAILED exit code yields a fixed errorMsg instead of the
            // account id, which is read from the restarted job's parameters.
            if (jobExecution != null && !EXIT_STATUS_FAILED.equals(jobExecution.getExitStatus().getExitCode())) {
                jobExecInfo.put(BILLING_ACCOUNT_ID, jobExecution.getJobParameters().getString(BILLING_ACCOUNT_ID));
            } else {
                jobExecInfo.put("errorMsg", "Failed to resume job. Try executing the job again with correct input data and parameter attemptRun set to true");
            }
        } catch (JobInstanceAlreadyCompleteException | NoSuchJobExecutionException | NoSuchJobException | JobRestartException | JobParametersInvalidException e) {
            log.error("Unable to restart job", e);
            throw new IllegalArgumentException(e.getMessage());
        }

        log.info("Job Restart Info : {}", jobExecInfo);

        return jobExecInfo;
    }
}
