/*
 * Builds and runs the off-boarding batch job for a billing account. When the account's first
 * contract has the internal provider, the job validates the account and deactivates that contract.
 * Otherwise it validates the account, stores its contracts in the context, and then runs one flow
 * per contract. Each flow records the plan id, lets a decider choose enterprise, self-service or
 * neither by which subscription config lookup succeeds, cancels the matching subscription (also
 * removing the payment card for self-service) and deactivates the contract. Both variants end by
 * deactivating the account. A listener captures the execution so createAndExecute can report its
 * id and status, and marks steps with a FAILED exit code as failed so resume can rerun them.
 */
package io.taltenor.billing.processor.offboard;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.controller.ContractController;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.CancelSubscription;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SelfServiceSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionCancelMode;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.processor.ProcessBase;
import io.taltenor.billing.processor.ProcessConstants;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;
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
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.CollectionUtils;

@Configuration
@Slf4j
public class OffboardProcess extends ProcessBase implements io.taltenor.billing.processor.Process<UUID> {

    private final AccountService accountService;
    private final ContractService contractService;
    private final PaymentProfileService paymentProfileService;
    private final SubscriptionConfigService subscriptionConfigService;
    private final EnterpriseSubscriptionService enterpriseSubscriptionService;
    private final SelfServiceSubscriptionService selfServiceSubscriptionService;
    /**
     * Exit code these steps set on failure; it equals ExitStatus.FAILED's code, which is what
     * failStepsWithFailedExitCode matches.
     */
    public static final String EXIT_STATUS_FAILED = "FAILED";
    /**
     * Context key for the account JSON written by validateAccountStep and read by
     * findContractsStep and deactivateBillingAccountStep.
     */
    public static final String BILLING_ACCOUNT_IN_CONTEXT = "account";
    /**
     * Context key for the contract's product name; setPlanInfoStep writes it as a raw string
     * because the decider reads it with getString.
     */
    public static final String PLAN_ID_IN_CONTEXT = "planId";

    @Autowired
    public OffboardProcess(JobLauncher jobLauncher, JobRepository jobRepository, JobRegistry jobRegistry, JobExplorer jobExplorer , PlatformTransactionManager transactionManager,
                           final AccountService accountService, final ContractService contractService,
                           final PaymentProfileService paymentProfileService,
                           final SubscriptionConfigService subscriptionConfigService,
                           final EnterpriseSubscriptionService enterpriseSubscriptionService,
                           final SelfServiceSubscriptionService selfServiceSubscriptionService) {
        super(jobLauncher, jobRepository, jobRegistry, jobExplorer ,transactionManager);
        this.accountService = accountService;
        this.contractService = contractService;
        this.paymentProfileService = paymentProfileService;
        this.subscriptionConfigService = subscriptionConfigService;
        this.enterpriseSubscriptionService = enterpriseSubscriptionService;
        this.selfServiceSubscriptionService = selfServiceSubscriptionService;
    }

    /**
     * A missing or inactive account gets a FAILED exit code, but the tasklet still returns
     * FINISHED and throws nothing. The account is stored in the context only on success.
     */
    public Step validateAccountStep(final UUID billingAccountId) {
        return new StepBuilder("validateAccount", jobRepository)
                .tasklet((contribution, context) -> {
                    Optional<Account> billingAccount = accountService.getAccountById(billingAccountId);
                    if(billingAccount.isEmpty() || !billingAccount.get().isActive()) {
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Billing account : %s not found or not active", billingAccountId)));
                    } else {
                        setContextVariable(context, BILLING_ACCOUNT_IN_CONTEXT, billingAccount.get());
                        contribution.setExitStatus(ExitStatus.COMPLETED);
                    }
                    return RepeatStatus.FINISHED;
                }, this.transactionManager).build();
    }

    /**
     * Reads the account that validateAccountStep stored. An empty result gives the custom exit
     * code NOOP, and a contract set that cannot be serialized gives FAILED.
     */
    public Step findContractsStep() {
        return new StepBuilder("findContracts", jobRepository)
                .tasklet((contribution, context) -> {
                    Account account = getContextVariable(context, BILLING_ACCOUNT_IN_CONTEXT, Account.class);
                    Set<Contract> contracts = contractService.findContract(account.getId(), true);

                    if(CollectionUtils.isEmpty(contracts)) {
                        contribution.setExitStatus(new ExitStatus("NOOP", String.format("Contracts not found for account : %s", account.getId())));
                    } else {
                        if(!setContextVariable(context, "contracts", contracts)) {
                            contribution.setExitStatus(ExitStatus.FAILED);
                        } else {
                            contribution.setExitStatus(ExitStatus.COMPLETED);
                        }
                    }
                    return RepeatStatus.FINISHED;
                }, this.transactionManager).build();
    }

    /**
     * The product id is part of the step name so that each contract's cancel step gets its own
     * name in the job. The subscription config is looked up by product name as an Enterprise plan
     * and the subscription by product id. If no subscription is found, the exit code is FAILED and
     * nothing is cancelled; otherwise the subscription is cancelled in IMMEDIATE mode.
     */
    public Step cancelEnterpriseSubscriptionStep(Contract contract) {
        return new StepBuilder("cancelEnterpriseSubscription - " + contract.getProductId(), jobRepository)
                .tasklet((contribution, context) -> {
                    SubscriptionConfig subscriptionConfig =
                            subscriptionConfigService.getSubscriptionConfig(contract.getProductName(),
                                    ChargebeePlan.PlanType.Enterprise);
                    Optional<Subscription> subscription =
                            enterpriseSubscriptionService.getSubscription(contract.getProductId(), subscriptionConfig);

                    if (subscription.isEmpty()) {
                        log.error("Could not find enterprise subscription for id : {}", contract.getProductId());
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
                                String.format("Could not find enterprise subscription for id : %s", contract.getProductId())));
                        return RepeatStatus.FINISHED;
                    } else {
                        enterpriseSubscriptionService.cancelSubscription(subscription.get(),
                                new CancelSubscription(true, SubscriptionCancelMode.IMMEDIATE, null), subscriptionConfig);
                        log.info("Subscription with id : {} is cancelled", subscription.get().getId());
                        contribution.setExitStatus(ExitStatus.COMPLETED);
                        return RepeatStatus.FINISHED;
                    }
                }, this.transactionManager).build();


    }

    /**
     * Mirrors the enterprise step, but looks up the config as a SelfService plan, uses the
     * self-service subscription service and passes false as the first CancelSubscription argument.
     */
    public Step cancelSelfServiceSubscriptionStep(Contract contract) {
        return new StepBuilder("cancelSelfServiceSubscription - " + contract.getProductId(), jobRepository)
                .tasklet((contribution, context) -> {
                    SubscriptionConfig subscriptionConfig =
                            subscriptionConfigService.getSubscriptionConfig(contract.getProductName(),
                                    ChargebeePlan.PlanType.SelfService);
                    Optional<Subscription> subscription =
                            selfServiceSubscriptionService.getSubscription(contract.getProductId(), subscriptionConfig);

                    if (subscription.isEmpty()) {
                        log.error("Could not find self-service subscription for id : {}", contract.getProductId());
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
                                String.format("Could not find self-service subscription for id : %s", contract.getProductId())));
                        return RepeatStatus.FINISHED;
                    } else {
                        selfServiceSubscriptionService.cancelSubscription(subscription.get(),
                                new CancelSubscription(false, SubscriptionCancelMode.IMMEDIATE, null),
                                subscriptionConfig);
                        log.info("Subscription with id : {} is cancelled", subscription.get().getId());
                        contribution.setExitStatus(ExitStatus.COMPLETED);
                        return RepeatStatus.FINISHED;
                    }
                }, this.transactionManager).build();
    }

    /**
     * Keyed by the contract's provider id. Any exception from the payment profile service becomes
     * a FAILED exit code rather than a failed step, so the flow decides what happens next from the
     * exit code alone.
     */
    public Step removePaymentCardStep(Contract contract) {
        return new StepBuilder("removePaymentCardForCustomer - " + contract.getProviderId(), jobRepository)
                .tasklet((contribution, context) -> {
                    try {
                        paymentProfileService.updatePaymentProfileRemoveCard(contract.getProviderId());
                        contribution.setExitStatus(ExitStatus.COMPLETED);
                    } catch (Exception e) {
                        log.error("Could not remove credit card for customer : {}", contract.getProviderId());
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
                                String.format("Could not remove credit card for customer : %s", contract.getProviderId())));
                    }
                    return RepeatStatus.FINISHED;
                }, this.transactionManager).build();

    }

    /**
     * Sets the contract status to CANCELLED_UNMET_VALUE first, then clears its active flag. A null
     * result or a contract that is still active gives a FAILED exit code. The step name uses the
     * contract id, and every branch of createCancelSubscriptionFlow ends with this step.
     */
    public Step deactivateContractStep(Contract contract) {
        return new StepBuilder("deactivateContract - " + contract.getId(), jobRepository)
                .tasklet((contribution, context) -> {
                    contractService.updateContract(contract, new ContractController.UpdateContractCommand(null, null, null,
                            Status.CANCELLED_UNMET_VALUE));
                    Contract deactivatedContracted = contractService.setContractState(contract, false);
                    if (deactivatedContracted == null || deactivatedContracted.isActive()) {
                        log.error("Could not deactivate contract with id : {}", contract.getId());
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
                                String.format("Could not deactivate contract with id : %s", contract.getId())));
                        return RepeatStatus.FINISHED;
                    }

                    return RepeatStatus.FINISHED;
                }, this.transactionManager).build();
    }

    /**
     * The account comes from the context, so it is null when validateAccountStep did not store it;
     * that case and an account still active after the update both give a FAILED exit code.
     */
    public Step deactivateBillingAccountStep() {
        return new StepBuilder("deactivateBillingAccount", jobRepository)
                .tasklet((contribution, context) -> {
                    Account accountToDeactivate = getContextVariable(context, BILLING_ACCOUNT_IN_CONTEXT, Account.class);

                    if (accountToDeactivate != null) {
                        accountToDeactivate = accountService.setAccountActivation(accountToDeactivate, false);
                    }
                    if (accountToDeactivate == null || accountToDeactivate.isActive()) {
                        // Logs the whole account object, or null, because no id is available in
                        // the null case.
                        log.error("Could not deactivate account with id : {}", accountToDeactivate);
                        contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, String.format("Could not deactivate account" +
                                " with id : %s", accountToDeactivate)));
                        return RepeatStatus.FINISHED;
                    }

                    return RepeatStatus.FINISHED;
                }, this.transactionManager).build();
    }

    /**
     * Only logs the product name; the flow still deactivates the contract after this step.
     */
    public Step unsupportedContractStep(Contract contract) {
        return new StepBuilder("unsupportedContract", jobRepository)
                .tasklet((contribution, context) -> {
                    log.info("Unsupported or unknown plan : {}", contract.getProductName());
                    return RepeatStatus.FINISHED;
                }, this.transactionManager).build();
    }

    /**
     * Every contract's flow writes the same key, and the decider runs right after this step, so it
     * always sees the plan id of the contract in its own flow.
     */
    public Step setPlanInfoStep(Contract contract) {
        return new StepBuilder("setPlanInfo", jobRepository)
                .tasklet((contribution, context) -> {
                    log.info("Setting planId : {} in the execution context", contract.getProductName());
                    context.getStepContext().getStepExecution().getJobExecution().getExecutionContext().put(PLAN_ID_IN_CONTEXT, contract.getProductName());
                    return RepeatStatus.FINISHED;
                }, this.transactionManager).build();
    }

    @Bean
    JobExecutionDecider checkContractType() {
        return (jobExecution, stepExecution) -> {
            // Without a step execution the plan id is empty and both lookups are attempted with
            // it.
            String planId = stepExecution != null ? stepExecution.getJobExecution().getExecutionContext().getString(PLAN_ID_IN_CONTEXT) : "";

            // the plan type is whichever subscription config lookup succeeds first
            try {
                SubscriptionConfig subscriptionConfig =
                        subscriptionConfigService.getSubscriptionConfig(planId, ChargebeePlan.PlanType.Enterprise);
            } catch (Exception e) {
                try {
                    SubscriptionConfig subscriptionConfig =
                            subscriptionConfigService.getSubscriptionConfig(planId, ChargebeePlan.PlanType.SelfService);
                } catch (Exception e2) {
                    return new FlowExecutionStatus("FAILED");
                }
                return new FlowExecutionStatus("SELF-SERVICE");
            }
            return new FlowExecutionStatus("ENTERPRISE");
        };
    }

    /**
     * SELF-SERVICE cancels, removes the card and deactivates the contract, and ENTERPRISE cancels
     * and deactivates it. The "*" branch also catches FAILED from the decider, logging the product
     * as unsupported and then deactivating the contract.
     */
    public Flow createCancelSubscriptionFlow(Contract contract) {
        FlowBuilder<Flow> flowBuilder = new FlowBuilder("cancelSubscriptionFlow - " + contract.getProductId());
        flowBuilder.start(setPlanInfoStep(contract))
                .next(checkContractType()).on("SELF-SERVICE").to(cancelSelfServiceSubscriptionStep(contract))
                .next(removePaymentCardStep(contract))
                .next(deactivateContractStep(contract))
                .from(checkContractType()).on("ENTERPRISE").to(cancelEnterpriseSubscriptionStep(contract))
                .next(deactivateContractStep(contract))
                .from(checkContractType()).on("*").to(unsupportedContractStep(contract))
                .next(deactivateContractStep(contract))
                .end();

        return flowBuilder.build();
    }

    @Override
    public Map<String, String> resume(Long jobExecutionId) {
        Map<String, String> jobExecInfo = new HashMap<>();

        try {
            Long executionId = jobOperator.restart(jobExecutionId);
            jobExecInfo.put("referenceId", String.valueOf(executionId));
        } catch (JobInstanceAlreadyCompleteException | NoSuchJobExecutionException | NoSuchJobException | JobRestartException | JobParametersInvalidException e) {
            log.error("Unable to restart job", e);
            throw new IllegalArgumentException(e.getMessage());
        }

        log.info("Job Restart Info : {}", jobExecInfo);

        return jobExecInfo;
    }

    @Override
    public Map<String, String> createAndExecute(UUID billingAccountId, boolean attemptRun) {
        // filled in by the job listener so the execution can be reported after the run
        final JobExecution[] jobExecution = {null};
        FlowBuilder<FlowJobBuilder> offboardJobBuilder = null;

        // Throws IllegalArgumentException before any job is built when no contract is found, and
        // only this first contract decides which job variant is built.
        Contract contract = getContract(billingAccountId);
            if (ProcessConstants.INTERNAL_PROVIDER_NAME.equals(contract.getProvider().name())) {
                offboardJobBuilder = getFlowJobBuilderForTrialPlan(contract, billingAccountId);
            } else {
                offboardJobBuilder = new JobBuilder(ProcessConstants.OFF_BOARDING_PROCESS, jobRepository)
                        .flow(validateAccountStep(billingAccountId))
                        .next(findContractsStep());
                // One flow per contract, collected into a set, so the order of the flows follows
                // the set's iteration order.
                cancelSubscriptionSteps(billingAccountId).forEach(offboardJobBuilder::next);
            }

            // Both variants end by deactivating the billing account, after every contract step.
            Job offboardJob = offboardJobBuilder
                    .next(deactivateBillingAccountStep()).end()
                    .listener(new JobExecutionListener() {
                @Override
                public void beforeJob(JobExecution jExecution) {
                    jobExecution[0] = jExecution;
                }

                @Override
                public void afterJob(JobExecution jExecution) {
                    jobExecution[0] = jExecution;
                    // Runs after every execution, so a later resume reruns steps that only
                    // reported FAILED through their exit code.
                    failStepsWithFailedExitCode(jExecution);
                }
            }).build();

        try {
            // Registers only when the name is not yet known, so the registry keeps the first job
            // built under the off-boarding name; resume looks the job up there by that name when
            // restarting.
            if(!jobRegistry.getJobNames().contains(offboardJob.getName())) {
                jobRegistry.register(new ReferenceJobFactory(offboardJob));
            }
        } catch (DuplicateJobException e) {
            log.error("Unable to register job", e);
        }
        JobParametersBuilder jobParametersBuilder = new JobParametersBuilder().addString("billingAccountId", billingAccountId.toString());

        if(attemptRun) {
            jobParametersBuilder.addString("attemptedAt", String.valueOf(Instant.now().toEpochMilli()));
        }

        try {
            // The run's return value is not used; the execution reported below is the one the
            // listener captured.
            jobLauncher.run(offboardJob, jobParametersBuilder.toJobParameters());
        } catch (JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException | JobParametersInvalidException e) {
            log.error("Error executing offboard process", e);
            throw new IllegalArgumentException(e.getMessage());
        }

        jobRepository.update(jobExecution[0]);

        Map<String, String> jobExecInfo = new HashMap<>();
        // The result carries the execution id and its batch status, e.g. referenceId 42 and status
        // COMPLETED.
        jobExecInfo.put("referenceId", String.valueOf(jobExecution[0].getId()));
        jobExecInfo.put("status", String.valueOf(jobExecution[0].getStatus()));
        log.info("Job Execution Info : {}", jobExecInfo);
        return jobExecInfo;
    }

    /**
     * Both arguments are passed to the service as given; with several contracts, which one is
     * first depends on the set's iteration order.
     */
    private Contract getContract(UUID billingAccountId) {
        Set<Contract> contracts = contractService.findContract(billingAccountId, true);
        Contract contract = contracts.stream().findFirst().orElseThrow(() ->
                new IllegalArgumentException(String.format("Invalid accountId : %s  or valid contract not found", billingAccountId)));
        return contract;
    }

    /**
     * Repeats the contract lookup that getContract made and turns each contract into its own
     * cancel-and-deactivate flow.
     */
    private Set<Flow> cancelSubscriptionSteps(UUID billingAccountId) {
        Set<Contract> contracts = contractService.findContract(billingAccountId, true);
        return contracts.stream()
                .map(this::createCancelSubscriptionFlow)
                .collect(Collectors.toSet());
    }

    /**
     * The internal-provider variant: validateAccountStep followed by deactivation of the given
     * contract only, with no subscription cancellation or card removal.
     */
    private FlowBuilder<FlowJobBuilder> getFlowJobBuilderForTrialPlan(Contract contract, UUID billingAccountId) {
        return new JobBuilder(ProcessConstants.OFF_BOARDING_PROCESS, jobRepository)
                .flow(validateAccountStep(billingAccountId))
                .next(deactivateContractStep(contract));
    }
}
