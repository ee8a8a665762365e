/*
 * Defines the regular enterprise overage invoicing batch job for an active contract, along with
 * the steps a subclass reuses. createAndExecute chains six tasklet steps: validate the contract,
 * check for active overage subscriptions, submit the period's overage by product id, start invoice
 * generation, create an overage report and email it. The steps share state in two places. The
 * first is the contract context variable, set by the first step and read by every later one. The
 * second is the report id that createOverageReport writes to the job execution context for the
 * email step. Each tasklet returns FINISHED, so it runs once and signals its outcome only through
 * the exit status it sets.
 */
package io.taltenor.billing.processor.usage;

import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.overage.OverageReport;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;
import io.taltenor.billing.processor.ProcessBase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.springframework.batch.core.launch.support.RunIdIncrementer;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.batch.core.step.FatalStepExecutionException;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.CollectionUtils;

@Slf4j
@Configuration
public class EnterpriseOverageInvoicingProcess extends ProcessBase
		implements io.taltenor.billing.processor.Process<Map<String, String>> {

	/**
	 * These keys are shared by the incoming parameter map, the Spring Batch job parameters and the
	 * steps that read them back, so changing one changes all three sides.
	 */
	public static final String PROCESS_PARAM_BILLING_ACCOUNT_ID = "billingAccountId";
	public static final String PROCESS_PARAM_CONTRACT_ID = "contractId";
	public static final String PROCESS_PARAM_FROM_TIME_EPOCHMS = "fromTimeEpochMs";
	public static final String PROCESS_PARAM_TO_TIME_EPOCHMS = "toTimeEpochMs";
	/**
	 * Key for the Contract that the first step stores and every later step retrieves.
	 */
	public static final String PROCESS_CONTEXT_VAR_CONTRACT = "contract";

	protected final ContractService contractService;
	protected final OverageSubscriptionService overageSubscriptionService;
	protected final EnterpriseOverageInvoicingService enterpriseOverageInvoicingService;

	protected final EnterpriseOverageReportingService enterpriseOverageReportingService;

	/**
	 * The batch infrastructure goes to ProcessBase, and the four domain services are kept for the
	 * step tasklets.
	 */
	@Autowired
	public EnterpriseOverageInvoicingProcess(JobLauncher jobLauncher,
			JobRepository jobRepository,
			JobRegistry jobRegistry,
			JobExplorer jobExplorer,
			PlatformTransactionManager transactionManager,
			ContractService contractService,
			OverageSubscriptionService overageSubscriptionService,
			EnterpriseOverageInvoicingService enterpriseOverageInvoicingService,
			EnterpriseOverageReportingService enterpriseOverageReportingService) {
		super(jobLauncher, jobRepository, jobRegistry, jobExplorer, transactionManager);
		this.contractService = contractService;
		this.overageSubscriptionService = overageSubscriptionService;
		this.enterpriseOverageInvoicingService = enterpriseOverageInvoicingService;
		this.enterpriseOverageReportingService = enterpriseOverageReportingService;
	}

	/**
	 *
	 * @return step for contract validation
	 */
	protected Step validContractCheck() {
		// Passes only when the contract exists and is active, and only then is the contract stored
		// for the later steps.
		return new StepBuilder("validContractCheck", jobRepository)
				.tasklet((contribution, context) -> {
					String contractId = context.getStepContext().getStepExecution().getJobParameters()
							.getString(PROCESS_PARAM_CONTRACT_ID);
					// A missing contractId aborts with a fatal exception rather than a FAILED exit
					// status, and a malformed id makes UUID.fromString throw out of the tasklet.
					if (contractId == null) {
						throw new FatalStepExecutionException("Invalid job parameter",
								new IllegalArgumentException("'contractId' job parameter not found"));
					}

					// look up the contract by contract ID
					Optional<Contract> contract = contractService.getContractById(UUID.fromString(contractId));
					// An empty Optional and an inactive contract both reach the FAILED branch with
					// the same message.
					if (!contract.isEmpty() && contract.get().isActive()) {
						setContextVariable(context, PROCESS_CONTEXT_VAR_CONTRACT, contract.get());
						contribution.setExitStatus(ExitStatus.COMPLETED);
					}
					else {
						contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(),
								String.format("Could not find active contract for id %s ", contractId)));
					}

					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}

	/**
	 *
	 * @return step for overage subscription check
	 */
	protected Step checkActiveOverageSubscriptions() {
		return new StepBuilder("checkActiveOverageSubscriptions", jobRepository)
				.tasklet((contribution, context) -> {
					Contract contract = getContextVariable(context, PROCESS_CONTEXT_VAR_CONTRACT, Contract.class);
					Set<OverageSubscription> overageSubscriptions = overageSubscriptionService.find(new ArrayList<>(List.of(contract.getId())), true);
					// CollectionUtils.isEmpty treats a null set like an empty one, so both give
					// the NOOP exit code with a message naming the contract and the account.
					if (CollectionUtils.isEmpty(overageSubscriptions)) {
						contribution.setExitStatus(new ExitStatus(ExitStatus.NOOP.getExitCode(),
								String.format("Contract id : %s under billing account id %s has no active overage subscriptions",
										contract.getId(), contract.getAccountId())));
					}
					else {
						contribution.setExitStatus(ExitStatus.COMPLETED);
					}
					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}

	/**
	 *
	 * @return step for submitting overage for invoicing
	 */
	protected Step submitOverageForInvoicing() {
		return new StepBuilder("submitOverageForInvoicing", jobRepository)
				.tasklet((contribution, context) -> {
					// Overage is submitted for the contract's product id, not its contract id,
					// over the job's from/to window in epoch milliseconds. A false result becomes
					// FAILED, with the window shown in the message.
					Contract contract = getContextVariable(context, PROCESS_CONTEXT_VAR_CONTRACT, Contract.class);
					Long fromTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_FROM_TIME_EPOCHMS);
					Long toTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_TO_TIME_EPOCHMS);

					// submit by the contract product ID
					boolean overageSubmitted = enterpriseOverageInvoicingService.submitOverageForInvoicing(contract.getProductId(), fromTimeEpochMs, toTimeEpochMs);
					if (overageSubmitted) {
						contribution.setExitStatus(ExitStatus.COMPLETED);
					}
					else {
						contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(),
								String.format("Failed to submit overage for contract id : %s under billing account id %s for the period starting %s and ending %s",
										contract.getId(), contract.getAccountId(),
										fromTimeEpochMs, toTimeEpochMs)));
					}
					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}

	/**
	 *
	 * @return step for initiating invoice generation
	 */
	protected Step generateInvoiceForOverages() {
		// Starts invoice generation for the contract's product id. Only the product id goes to the
		// service, and the from/to parameters are read here just for the failure message.
		return new StepBuilder("generateInvoiceForOverages", jobRepository)
				.tasklet((contribution, context) -> {
					Contract contract = getContextVariable(context, PROCESS_CONTEXT_VAR_CONTRACT, Contract.class);
					Long fromTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_FROM_TIME_EPOCHMS);
					Long toTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_TO_TIME_EPOCHMS);

					// initiate invoice generation for the contract product
					boolean overageInvoiceGenerated = enterpriseOverageInvoicingService.generateInvoiceForOverages(contract.getProductId());
					if (overageInvoiceGenerated) {
						contribution.setExitStatus(ExitStatus.COMPLETED);
					}
					else {
						contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(),
								String.format("Failed to generate overage invoice for contract id : %s under billing account id %s for the period starting %s and ending %s",
										contract.getId(), contract.getAccountId(),
										fromTimeEpochMs, toTimeEpochMs)));
					}
					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}

	/**
	 *
	 * @return step for overage report creation
	 */
	protected Step createOverageReport() {
		// Builds the report for the period and contract. A null report gives FAILED; otherwise the
		// report id is published for the email step.
		return new StepBuilder("createOverageReport", jobRepository)
				.tasklet((contribution, context) -> {
					Contract contract = getContextVariable(context, PROCESS_CONTEXT_VAR_CONTRACT, Contract.class);
					Long fromTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_FROM_TIME_EPOCHMS);
					Long toTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_TO_TIME_EPOCHMS);

					OverageReport overageReport = enterpriseOverageReportingService.createOverageReport(fromTimeEpochMs, toTimeEpochMs, contract);

					if(null == overageReport) {
						contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(),
								String.format("Failed to generate overage report for contract id : %s under billing account id %s for the period starting %s and ending %s",
										contract.getId(), contract.getAccountId(),
										fromTimeEpochMs, toTimeEpochMs)));
					}
					else {
						// Stored in the job execution context rather than the step's, so it
						// outlives this step and sendOverageReportEmail can read it. The key
						// string must match the one read there.
						context.getStepContext().getStepExecution().getJobExecution().getExecutionContext().put("OverageReportId", overageReport.getId().toString());
						contribution.setExitStatus(ExitStatus.COMPLETED);
					}
					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}

	/**
	 *
	 * @return step for overage report email
	 */
	protected Step sendOverageReportEmail() {
		// Loads the report created earlier by its id and emails its data for the contract and
		// period.
		return new StepBuilder("sendOverageReportEmail", jobRepository)
				.tasklet((contribution, context) -> {
					Contract contract = getContextVariable(context, PROCESS_CONTEXT_VAR_CONTRACT, Contract.class);
					Long fromTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_FROM_TIME_EPOCHMS);
					Long toTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_TO_TIME_EPOCHMS);
					// Stays false unless sendEmail returns normally, so any path that skips or
					// breaks the send ends in FAILED.
					boolean emailSent = false;
					try {
						// A missing OverageReportId makes requireNonNull throw, and a malformed
						// one makes UUID.fromString throw; both are caught below like any send
						// error.
						UUID overageReportId = UUID.fromString((String) Objects.requireNonNull(context.getStepContext()
								.getStepExecution().getJobExecution().getExecutionContext().get("OverageReportId")));
						Optional<OverageReport> overageReport = enterpriseOverageReportingService.getOverageReport(overageReportId);
						// An id with no stored report skips the send without an exception, which
						// leaves emailSent false.
						if(overageReport.isPresent()) {
							enterpriseOverageReportingService.sendEmail(contract,
									overageReport.get().getData(),
									fromTimeEpochMs, toTimeEpochMs);
							emailSent = true;
						}
					}
					catch (Exception e) {
						// Every exception is logged and swallowed here, so this step reports
						// failure only through its exit status and never by throwing.
						log.error("Unable to send overage report email", e);
					}

					if(!emailSent) {
						// The literal "FAILED" is the same exit code as the ExitStatus.FAILED used
						// by the other steps.
						contribution.setExitStatus(new ExitStatus("FAILED",
								String.format("Failed to send overage report over email for contract id : %s under billing account id %s for the period starting %s and ending %s",
										contract.getId(), contract.getAccountId(),
										fromTimeEpochMs, toTimeEpochMs)));
					}
					else {
						contribution.setExitStatus(ExitStatus.COMPLETED);
					}
					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}

	/**
	 *
	 * @param parameters
	 *            job parameters
	 */
	@Override
	public Map<String, String> createAndExecute(Map<String, String> parameters, boolean runAttempt) {

		// A single-element holder lets the anonymous listener pass the JobExecution out, since any
		// local it captures must be effectively final.
		JobExecution[] jobExecution = new JobExecution[] { null };
		// Order matters here. validContractCheck must come first because every later step reads
		// the contract it stores, and createOverageReport must precede sendOverageReportEmail so
		// the report id exists.
		FlowBuilder<FlowJobBuilder> enterpriseOverageInvoicingProcessBuilder = new JobBuilder(
				"enterprise-overage-invoicing", jobRepository)
				.incrementer(new RunIdIncrementer()).flow(validContractCheck())
				.next(checkActiveOverageSubscriptions())
				.next(submitOverageForInvoicing())
				.next(generateInvoiceForOverages())
				.next(createOverageReport())
				.next(sendOverageReportEmail())
				;

		Job enterpriseOverageInvoicingProcess = enterpriseOverageInvoicingProcessBuilder
				.end()
				.listener(new JobExecutionListener() {
					@Override
					public void beforeJob(JobExecution beforeJobExecution) {
						jobExecution[0] = beforeJobExecution;
					}

					@Override
					public void afterJob(JobExecution afterJobExecution) {
						jobExecution[0] = afterJobExecution;
						// afterJob runs on success and failure alike. The finished execution is
						// kept for the caller and passed to failStepsWithFailedExitCode.
						failStepsWithFailedExitCode(afterJobExecution);
					}
				})
				.build();
		try {
			// Only the first Job built under this name is registered. Later calls launch their
			// freshly built Job while the registry keeps the earlier one, and a
			// DuplicateJobException is just logged.
			if (!jobRegistry.getJobNames().contains(enterpriseOverageInvoicingProcess.getName())) {
				jobRegistry.register(new ReferenceJobFactory(enterpriseOverageInvoicingProcess));
			}
		}
		catch (DuplicateJobException e) {
			log.error("Unable to register job", e);
		}

		// Each value is looked up by the same constant key it is stored under. A null or
		// non-numeric time string throws NumberFormatException here, before launch.
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder()
				.addString(PROCESS_PARAM_BILLING_ACCOUNT_ID, parameters.get(PROCESS_PARAM_BILLING_ACCOUNT_ID))
				.addString(PROCESS_PARAM_CONTRACT_ID, parameters.get(PROCESS_PARAM_CONTRACT_ID))
				.addLong(PROCESS_PARAM_FROM_TIME_EPOCHMS, Long.valueOf(parameters.get(PROCESS_PARAM_FROM_TIME_EPOCHMS)))
				.addLong(PROCESS_PARAM_TO_TIME_EPOCHMS, Long.parseLong(parameters.get(PROCESS_PARAM_TO_TIME_EPOCHMS)));

		// A timestamp parameter gives each attempt a distinct job instance, so repeating the same
		// contract and period does not hit JobInstanceAlreadyCompleteException.
		if (runAttempt) {
			jobParametersBuilder.addString("attemptedAt", String.valueOf(Instant.now().toEpochMilli()));
		}

		try {
			jobLauncher.run(enterpriseOverageInvoicingProcess,
					jobParametersBuilder.toJobParameters());
		}
		catch (JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException
				| JobParametersInvalidException e) {
			log.error("Error executing enterprise overage invoicing process", e);
			// Checked launch errors surface as IllegalArgumentException carrying only the message,
			// and the cause is logged just before.
			throw new IllegalArgumentException(e.getMessage());
		}
		// Persists the execution captured by the listener and builds the result from it:
		// referenceId is the job execution id and status is its BatchStatus name, for example
		// COMPLETED.
		jobRepository.update(jobExecution[0]);
		Map<String, String> jobExecInfo = new HashMap<>();
		jobExecInfo.put("referenceId", String.valueOf(jobExecution[0].getId()));
		jobExecInfo.put("status", String.valueOf(jobExecution[0].getStatus()));
		log.info("Job Execution Info : {}", jobExecInfo);
		return jobExecInfo;
	}

	@Override
	public Map<String, String> resume(Long jobExecutionId) {
		return super.resume(jobExecutionId);
	}
}
