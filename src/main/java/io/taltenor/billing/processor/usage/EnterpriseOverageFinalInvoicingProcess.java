/*
 * Builds and launches the final overage invoicing batch job for a contract that is no longer
 * active. It reuses the parent's subscription check, report and email steps. It starts instead
 * with a check that requires an inactive contract, and it submits a one-time overage invoice with
 * no separate invoice-generation step. createAndExecute assembles the five-step flow, registers
 * the job once under its own name, turns the string parameter map into job parameters, runs the
 * job and returns the execution id and status. The first step stores the contract as a context
 * variable that all later steps read, so it must stay first.
 */
package io.taltenor.billing.processor.usage;

import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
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

@Slf4j
@Configuration
public class EnterpriseOverageFinalInvoicingProcess extends EnterpriseOverageInvoicingProcess {

	/**
	 * All collaborators go straight to the parent constructor, which keeps them in the protected
	 * fields that the steps below use.
	 */
	@Autowired
	public EnterpriseOverageFinalInvoicingProcess(JobLauncher jobLauncher, JobRepository jobRepository,
			JobRegistry jobRegistry, JobExplorer jobExplorer, PlatformTransactionManager transactionManager,
			ContractService contractService, OverageSubscriptionService overageSubscriptionService,
			EnterpriseOverageInvoicingService enterpriseOverageInvoicingService,
			EnterpriseOverageReportingService enterpriseOverageReportingService) {
		super(jobLauncher, jobRepository, jobRegistry, jobExplorer, transactionManager, contractService,
				overageSubscriptionService, enterpriseOverageInvoicingService,
				enterpriseOverageReportingService);
	}

	/**
	 * Same as the parent's validContractCheck with the condition inverted: it succeeds only when
	 * the contract exists and isActive() is false.
	 */
	private Step isCancelledContractCheck() {
		return new StepBuilder("isCancelledContractCheck", jobRepository)
				.tasklet((contribution, context) -> {
					String contractId = context.getStepContext().getStepExecution().getJobParameters()
							.getString(PROCESS_PARAM_CONTRACT_ID);
					// A missing contractId aborts the step with a fatal exception rather than a
					// FAILED exit status, and a malformed id makes UUID.fromString throw
					// IllegalArgumentException out of the tasklet.
					if (contractId == null) {
						throw new FatalStepExecutionException("Invalid job parameter",
								new IllegalArgumentException("'contractId' job parameter not found"));
					}

					// look up the cancelled contract by contract ID
					Optional<Contract> contract = contractService.getContractById(UUID.fromString(contractId));
					// An empty Optional and a still-active contract both land in the FAILED branch
					// and store nothing in the context.
					if (!contract.isEmpty() && !contract.get().isActive()) {
						setContextVariable(context, PROCESS_CONTEXT_VAR_CONTRACT, contract.get());
						contribution.setExitStatus(ExitStatus.COMPLETED);
					}
					else {
						contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(),
								String.format("Could not find cancelled contract for id %s ", contractId)));
					}

					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}


	/**
	 * Submits the whole contract as one one-time invoice for the period, in place of the parent's
	 * submission by product id followed by a separate invoice-generation step.
	 */
	protected Step submitOverageForFinalInvoicing() {
		return new StepBuilder("submitOverageForFinalInvoicing", jobRepository)
				.tasklet((contribution, context) -> {
					Contract contract = getContextVariable(context, PROCESS_CONTEXT_VAR_CONTRACT, Contract.class);
					Long fromTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_FROM_TIME_EPOCHMS);
					Long toTimeEpochMs = context.getStepContext().getStepExecution().getJobParameters()
							.getLong(PROCESS_PARAM_TO_TIME_EPOCHMS);

					boolean overageSubmitted = enterpriseOverageInvoicingService.submitOneTimeOverageInvoice(contract, fromTimeEpochMs, toTimeEpochMs);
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
	 * @param parameters
	 *            job parameters
	 */
	@Override
	public Map<String, String> createAndExecute(Map<String, String> parameters, boolean runAttempt) {
		// A one-element array lets the anonymous listener hand the JobExecution back to this
		// method, because a captured local must be effectively final.
		JobExecution[] jobExecution = new JobExecution[] { null };
		// The job name differs from the parent's, so both jobs can sit in the same registry. The
		// sequence replaces validContractCheck and drops generateInvoiceForOverages, and every
		// other step comes from the parent.
		FlowBuilder<FlowJobBuilder> enterpriseOverageInvoicingProcessBuilder = new JobBuilder(
				"enterprise-overage-final-invoicing", jobRepository)
				.incrementer(new RunIdIncrementer()).flow(isCancelledContractCheck())
				.next(checkActiveOverageSubscriptions())
				.next(submitOverageForFinalInvoicing())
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
						// afterJob runs whether the flow succeeded or failed, so the execution
						// kept here is the finished one, and it is also handed to
						// failStepsWithFailedExitCode.
						failStepsWithFailedExitCode(afterJobExecution);
					}
				})
				.build();
		try {
			// Only the first Job built under this name is registered. Later calls launch their
			// freshly built Job and leave the registry entry as is, and a DuplicateJobException is
			// only logged.
			if (!jobRegistry.getJobNames().contains(enterpriseOverageInvoicingProcess.getName())) {
				jobRegistry.register(new ReferenceJobFactory(enterpriseOverageInvoicingProcess));
			}
		}
		catch (DuplicateJobException e) {
			log.error("Unable to register job", e);
		}

		// A missing or non-numeric time value makes Long.valueOf or Long.parseLong throw
		// NumberFormatException before the job is launched.
		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder()
				.addString(PROCESS_PARAM_BILLING_ACCOUNT_ID, parameters.get(PROCESS_PARAM_BILLING_ACCOUNT_ID))
				.addString(PROCESS_PARAM_CONTRACT_ID, parameters.get(PROCESS_PARAM_CONTRACT_ID))
				.addLong(PROCESS_PARAM_FROM_TIME_EPOCHMS, Long.valueOf(parameters.get(PROCESS_PARAM_FROM_TIME_EPOCHMS)))
				.addLong(PROCESS_PARAM_TO_TIME_EPOCHMS, Long.parseLong(parameters.get(PROCESS_PARAM_TO_TIME_EPOCHMS)));
		
		// The attemptedAt timestamp makes the parameters differ from any earlier run, so Spring
		// Batch creates a new job instance instead of rejecting a completed one that has the same
		// identifying parameters.
		if (runAttempt) {
			jobParametersBuilder.addString("attemptedAt", String.valueOf(Instant.now().toEpochMilli()));
		}

		try {
			jobLauncher.run(enterpriseOverageInvoicingProcess,
					jobParametersBuilder.toJobParameters());
		}
		catch (JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException
				| JobParametersInvalidException e) {
			log.error("Error executing enterprise overage final invoicing process", e);
			// Launch failures are logged with their cause, then rethrown carrying only the
			// message.
			throw new IllegalArgumentException(e.getMessage());
		}
		// Persists and reads the execution the listener captured, so referenceId is the job
		// execution id and status is its BatchStatus, for example COMPLETED or FAILED.
		jobRepository.update(jobExecution[0]);
		Map<String, String> jobExecInfo = new HashMap<>();
		jobExecInfo.put("referenceId", String.valueOf(jobExecution[0].getId()));
		jobExecInfo.put("status", String.valueOf(jobExecution[0].getStatus()));
		log.info("Job Execution Info : {}", jobExecInfo);
		return jobExecInfo;
	}

}
