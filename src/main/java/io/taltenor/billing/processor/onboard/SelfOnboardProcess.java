/*
 * Builds and runs a Spring Batch job that onboards an organization for billing. It creates an
 * account, then either a trial contract or a payment profile, a contract and a self-service
 * subscription, and attaches billable resources to the contract. createAndExecute picks the trial
 * or paid flow from the plan id, re-registers the job under its fixed name and launches it with
 * the organization id as the identifying parameter. Steps after the first pass data only through
 * job execution context entries under the REQUEST_* and *_IN_CONTEXT keys, so each step depends on
 * entries written by earlier ones. Expected failures are reported by setting a FAILED exit status
 * and returning FINISHED instead of throwing, and the caller gets a map with the execution id,
 * status, account id and a failure message.
 */
package io.taltenor.billing.processor.onboard;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.controller.ContractController;
import io.taltenor.billing.controller.OnboardController;
import io.taltenor.billing.controller.PaymentProfileController;
import io.taltenor.billing.controller.SelfServiceSubscriptionController;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.billableresource.CreateBillableResource;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.paymentprofile.PaymentProfile;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.SelfServiceSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.processor.ProcessBase;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.CollectionUtils;

@Slf4j
@Configuration
public class SelfOnboardProcess extends ProcessBase implements io.taltenor.billing.processor.Process<OnboardController.BillingOnboardRequest> {

	/**
	 * Same code as the exit code of ExitStatus.FAILED and the name of BatchStatus.FAILED, so it
	 * serves both to mark steps failed and to test the job status in createAndExecute and resume.
	 */
	public static final String EXIT_STATUS_FAILED        = "FAILED";
	/**
	 * Context keys for step results: the account from createAccountStep, the payment profile id
	 * from createPaymentProfileStep (also read by the decider) and the contract, which
	 * updateContractStep replaces with the updated one.
	 */
	public static final String BILLING_ACCOUNT_IN_CONTEXT= "account";
	public static final String PAYMENT_PROFILE_ID_IN_CONTEXT = "paymentProfileId";
	public static final String BILLING_CONTRACT_IN_CONTEXT = "contract";
	/**
	 * Keys under which initOnboardStep copies the request, so later steps read it from the job
	 * execution context rather than from the request object.
	 */
	public static final String REQUEST_ORGANIZATION = "RequestOrganization";
	public static final String REQUEST_CUSTOMER_TYPE = "RequestCustomerType";
	public static final String REQUEST_CUSTOMER_FIRST_NAME = "RequestCustomerFirstName";
	public static final String REQUEST_CUSTOMER_LAST_NAME = "RequestCustomerLastName";
	public static final String REQUEST_CUSTOMER_EMAIL = "RequestCustomerEmail";
	public static final String REQUEST_CUSTOMER_ZIP_CODE = "RequestCustomerZipCode";
	public static final String REQUEST_CUSTOMER_COUNTRY_CODE = "RequestCustomerCountryCode";
	public static final String REQUEST_PLAN = "RequestPlan";
	public static final String REQUEST_PAYMENT_METHOD = "RequestPaymentMethod";
	public static final String REQUEST_BILLABLE_RESOURCE = "RequestBillableResource";
	/**
	 * Shared mapper with default settings, used only to parse the billable resource list;
	 * ObjectMapper can be shared across threads once configured.
	 */
	private final  static ObjectMapper jsonMapper    = new ObjectMapper();
	/**
	 * Written by createSelfServiceSubscriptionStep and read by updateContractStep.
	 */
	private static final String SUBSCRIPTION_ID_IN_CONTEXT = "subscriptionId";
	/**
	 * Fixed provider id, product id and product name stamped on trial contracts;
	 * TRIAL_PRODUCT_NAME is also the plan id that selects the trial flow and triggers the trial
	 * expiry.
	 */
	private static final String TRIAL_PROVIDER_ID = "NetfoundyInternal";
	private static final String TRIAL_PRODUCT_ID = "NetfoundyTrialPlan";
	private static final String TRIAL_PRODUCT_NAME = "Taltenor-Trial";
	private final AccountService accountService;
	private final ContractService contractService;
	private final PaymentProfileService paymentProfileService;
	private final SubscriptionConfigService subscriptionConfigService;
	private final SelfServiceSubscriptionService selfServiceSubscriptionService;
	private final BillableResourceService billableResourceService;
	/**
	 * Trial length in days, from configuration with a default of 30; added to the account creation
	 * time in createAccountStep.
	 */
	private final int freeTrialDays;

	/**
	 * Passes the batch infrastructure to ProcessBase and keeps the domain services the tasklets
	 * call; the Integer trial length is unboxed into the int field.
	 */
	public SelfOnboardProcess(final JobLauncher jobLauncher,
							  final JobRepository jobRepository,
							  final JobRegistry jobRegistry,
							  final JobExplorer jobExplorer,
							  final PlatformTransactionManager transactionManager,
							  final AccountService accountService,
							  final ContractService contractService,
							  final PaymentProfileService paymentProfileService,
							  final SubscriptionConfigService subscriptionConfigService,
							  final SelfServiceSubscriptionService selfServiceSubscriptionService,
							  final BillableResourceService billableResourceService,
							  @Value("${io.taltenor.billing.freetrial.maxdays:30}") final Integer freeTrialDays) {
		super(jobLauncher, jobRepository, jobRegistry, jobExplorer, transactionManager);
		this.accountService = accountService;
		this.contractService = contractService;
		this.paymentProfileService = paymentProfileService;
		this.subscriptionConfigService = subscriptionConfigService;
		this.selfServiceSubscriptionService = selfServiceSubscriptionService;
		this.billableResourceService = billableResourceService;
		this.freeTrialDays = freeTrialDays;
	}

	/**
	 * Format that takes the billing account id, shared by the three contract steps so their
	 * failures read alike.
	 */
	public static final String CONTRACT_FAILURE_MESSAGE = "Failed to create contract for billing account : %s";

	/**
	 * First step of both flows: the request is held in the tasklet closure and spread into context
	 * entries. The customer is cast to SelfServiceCustomer, so any other customer type raises
	 * ClassCastException, which the catch turns into a FAILED exit status with the exception
	 * message, ending the flow there.
	 */
	public Step initOnboardStep(OnboardController.BillingOnboardRequest billingOnboardRequest) {
		return new StepBuilder("initOnboard", jobRepository)
				.tasklet((contribution, context) -> {
					try {
						Organization organization = billingOnboardRequest.getOrganization();
						Plan plan = billingOnboardRequest.getPlan();
						final PaymentProfileController.PaymentMethod paymentMethod = billingOnboardRequest.getPaymentMethod();
						final List<BillableResource> billableResource = billingOnboardRequest.getBillableResource();
						final SelfServiceCustomer customer = (SelfServiceCustomer) (billingOnboardRequest
								.getCustomer());
						setContextVariable(context, REQUEST_ORGANIZATION, organization);
						setContextVariable(context, REQUEST_CUSTOMER_TYPE, customer.getType());
						setContextVariable(context, REQUEST_CUSTOMER_FIRST_NAME, customer.getFirstName());
						setContextVariable(context, REQUEST_CUSTOMER_LAST_NAME, customer.getLastName());
						setContextVariable(context, REQUEST_CUSTOMER_EMAIL, customer.getEmail());
						setContextVariable(context, REQUEST_CUSTOMER_ZIP_CODE, customer.getZipCode());
						setContextVariable(context, REQUEST_CUSTOMER_COUNTRY_CODE, customer.getCountryCode());
						setContextVariable(context, REQUEST_PLAN, plan);
						setContextVariable(context, REQUEST_PAYMENT_METHOD, paymentMethod);
						setContextVariable(context, REQUEST_BILLABLE_RESOURCE, billableResource);
						contribution.setExitStatus(ExitStatus.COMPLETED);
					} catch (Exception exception) {
						contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
								String.format("Could not initialize billing onboarding : %s",
								exception.getMessage())));
					}
					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}

	/**
	 * Creates the billing account for the organization. Only the customer type SELF-SERVICE maps
	 * to a billing mode; any other value fails the step before anything is created.
	 */
	public Step createAccountStep() {
		return new StepBuilder("createAccount", jobRepository)
				.tasklet((contribution, context) -> {
					String type = getContextVariable(context,REQUEST_CUSTOMER_TYPE,String.class);
					Organization organization = getContextVariable(context,REQUEST_ORGANIZATION,Organization.class);
					// With the literal first, a null type does not throw; it gets a null mode and
					// takes the failure branch below.
					BillingMode billingMode = "SELF-SERVICE".equals(type) ? BillingMode.SelfService : null;
					Plan plan = getContextVariable(context,REQUEST_PLAN,Plan.class);
					if (billingMode == null) {
						contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
								String.format("Could not create %s billing account", type)));
						return RepeatStatus.FINISHED;
					}
					Account billingAccount = accountService.createAccount(organization.getId(),
							billingMode);
					// createAndExecute reads this entry to report billingAccountId, and every
					// later step reads it as well.
					setContextVariable(context, BILLING_ACCOUNT_IN_CONTEXT, billingAccount);
					// Trial plans get an expiry of creation time plus freeTrialDays; with the
					// default 30, an account created at instant T expires at T plus 30 × 86400
					// seconds, since adding DAYS to an Instant counts exact 24-hour days.
					if (TRIAL_PRODUCT_NAME.equals(plan.getId())) {
						accountService.setTrialExpiryTime(billingAccount,
								billingAccount.getCreatedAt().plus(freeTrialDays, ChronoUnit.DAYS));
					}
					contribution.setExitStatus(ExitStatus.COMPLETED);
					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}

	/**
	 * Builds a signup payment profile request from the organization, the new account and the
	 * customer fields, then asks the payment profile service to create it. Only a present result
	 * stores the profile id; an empty result or an exception fails the step, and in both cases the
	 * decider that follows finds no id and routes to deactivation.
	 */
	public Step createPaymentProfileStep() {
		return new StepBuilder("createPaymentProfile", jobRepository)
				.tasklet((contribution, context) -> {
					final Organization organization = getContextVariable(context,REQUEST_ORGANIZATION, Organization.class);
					final PaymentProfileController.PaymentMethod paymentMethod
							= getContextVariable(context,REQUEST_PAYMENT_METHOD,PaymentProfileController.PaymentMethod.class);
					final Account billingAccount = getContextVariable(context,BILLING_ACCOUNT_IN_CONTEXT,Account.class);
					final PaymentProfileController.CreateSignupPaymentProfile createPaymentProfileRequest =
							new PaymentProfileController.CreateSignupPaymentProfile(
								new PaymentProfileController.Site(organization.getName(),organization.getName(),
										null,billingAccount.getId()));
					createPaymentProfileRequest.setFirst_name(getContextVariable(context,REQUEST_CUSTOMER_FIRST_NAME,String.class));
					createPaymentProfileRequest.setLast_name(getContextVariable(context,REQUEST_CUSTOMER_LAST_NAME,String.class));
					createPaymentProfileRequest.setEmail(getContextVariable(context,REQUEST_CUSTOMER_EMAIL,String.class));
					createPaymentProfileRequest.setPayment_method(paymentMethod);
					createPaymentProfileRequest.setLocation(new PaymentProfileController.AddressBase(
							getContextVariable(context,REQUEST_CUSTOMER_ZIP_CODE,String.class),
							getContextVariable(context,REQUEST_CUSTOMER_COUNTRY_CODE,String.class)));
					log.info("Create payment profile command : {}",createPaymentProfileRequest);
					try {
						final Optional<PaymentProfile> paymentProfileOptional
								= paymentProfileService.createPaymentProfile(createPaymentProfileRequest);
						if (paymentProfileOptional.isPresent()) {
							// This id is what the decider looks for and what createContractStep
							// records on the contract.
							setContextVariable(context, PAYMENT_PROFILE_ID_IN_CONTEXT, paymentProfileOptional.get().getId());
							contribution.setExitStatus(ExitStatus.COMPLETED);
						} else {
							contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
									String.format("Could not create payment profile for billing account %s",
											billingAccount.getId())));
						}
					} catch (Exception exception) {
						contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, exception.getMessage()));
					}
					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}


	/**
	 * Trial-only contract step: no payment profile is involved, and the contract uses the internal
	 * provider constants and starts as ACTIVE_SUBSCRIPTION. It shares the step name createContract
	 * with createContractStep, and each job uses only one of the two.
	 */
	public Step createTrialContractStep() {
		return new StepBuilder("createContract", jobRepository)
				.tasklet((contribution, context) -> {
					final Account billingAccount = getContextVariable(context, BILLING_ACCOUNT_IN_CONTEXT, Account.class);
					try {
						Contract contract = contractService.createContract(billingAccount.getId(), Provider.TALTENOR_INTERNAL,
								TRIAL_PROVIDER_ID, TRIAL_PRODUCT_ID, TRIAL_PRODUCT_NAME, Status.ACTIVE_SUBSCRIPTION);
						// Read by createBillableResourceStep, which attaches resources to this
						// contract's id.
						setContextVariable(context, BILLING_CONTRACT_IN_CONTEXT, contract);
						contribution.setExitStatus(ExitStatus.COMPLETED);
					} catch (Exception exception) {
						contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
								String.format(CONTRACT_FAILURE_MESSAGE, billingAccount.getId())));
					}
					return RepeatStatus.FINISHED;

				}, transactionManager)
				.build();
	}


	/**
	 * Paid-flow contract step: records the payment profile id as the contract's provider id, with
	 * an empty product id and name and NO_SUBSCRIPTION status, which updateContractStep later
	 * fills in. The subscription step looks the payment profile up through this provider id, so
	 * the two must stay the same value.
	 */
	public Step createContractStep() {
		return new StepBuilder("createContract", jobRepository)
			.tasklet((contribution, context) -> {
				final Account billingAccount = getContextVariable(context, BILLING_ACCOUNT_IN_CONTEXT, Account.class);
				// Set whenever this step runs, because the decider routes here only on YES, that
				// is, when this key exists.
				final String paymentProfileId = getContextVariable(context, PAYMENT_PROFILE_ID_IN_CONTEXT, String.class);
				try {
					Contract contract = contractService.createContract(billingAccount.getId(), Provider.CHARGEBEE,
							paymentProfileId,"","", Status.NO_SUBSCRIPTION);
					setContextVariable(context, BILLING_CONTRACT_IN_CONTEXT, contract);
					contribution.setExitStatus(ExitStatus.COMPLETED);
				}
				catch (Exception exception) {
					contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
							String.format(CONTRACT_FAILURE_MESSAGE, billingAccount.getId())));
				}
				return RepeatStatus.FINISHED;

			}, transactionManager)
			.build();
	}

	/**
	 * Looks up the self-service subscription config for the requested plan, reloads the payment
	 * profile named by the contract's provider id, and creates the subscription. Each missing
	 * piece fails the step with its own message and returns early, so later calls never get a null
	 * config or profile.
	 */
	public Step createSelfServiceSubscriptionStep() {
		return new StepBuilder("createSelfServiceSubscription", jobRepository)
			.tasklet((contribution, context) -> {

				final Plan plan = getContextVariable(context, REQUEST_PLAN, Plan.class);
				final Contract contract = getContextVariable(context,BILLING_CONTRACT_IN_CONTEXT, Contract.class);
				SubscriptionConfig subscriptionConfig = null;
				// Only IllegalArgumentException is caught, so an unknown plan fails the step with
				// the lookup's message, while other exceptions leave the tasklet.
				try {
					subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(plan.getId(),
							ChargebeePlan.PlanType.SelfService);
				}
				catch (IllegalArgumentException exception) {
					contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
							exception.getMessage()));
					return RepeatStatus.FINISHED;
				}
				Optional<PaymentProfile> optionalPaymentProfile = paymentProfileService.getPaymentProfile(contract.getProviderId());
				if(optionalPaymentProfile.isEmpty()) {
					contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
								String.format("Could not fetch payment profile for id %s", contract.getProviderId())));
					return RepeatStatus.FINISHED;
				}
				SelfServiceSubscriptionController.CreateSubscription createSubscriptionRequest
						= new SelfServiceSubscriptionController.CreateSubscription(contract.getAccountId().toString(),contract.getProviderId());
				try {
					Optional<Subscription> optionalSubscription = selfServiceSubscriptionService.createSelfServiceSubscription(contract, optionalPaymentProfile.get(),
							createSubscriptionRequest, subscriptionConfig);
					if(optionalSubscription.isPresent()) {
						// Kept for updateContractStep, which writes this id onto the contract.
						setContextVariable(context, SUBSCRIPTION_ID_IN_CONTEXT, optionalSubscription.get().getId());
						contribution.setExitStatus(ExitStatus.COMPLETED);
					}
					else {
						contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
								String.format("Could not create self service subscription for plan : %s and billing account : %s",
										plan.getId(), contract.getAccountId())));
					}
				}
				catch (Exception exception) {
					contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
							exception.getMessage()));
				}

				return RepeatStatus.FINISHED;
			}, transactionManager)
			.build();
	}

	/**
	 * Last paid-flow step: sets the contract to ACTIVE_SUBSCRIPTION with the subscription id and
	 * plan id and replaces the context contract with the returned one. It runs after
	 * createBillableResourceStep, so the resources are attached before the contract is activated.
	 */
	public Step updateContractStep() {
		return new StepBuilder("updateContract", jobRepository)
				.tasklet((contribution, context) -> {
					final Account billingAccount = getContextVariable(context, BILLING_ACCOUNT_IN_CONTEXT, Account.class);
					final Contract contract = getContextVariable(context,BILLING_CONTRACT_IN_CONTEXT, Contract.class);
					final Plan plan = getContextVariable(context, REQUEST_PLAN, Plan.class);
					final String subscriptionId = getContextVariable(context,SUBSCRIPTION_ID_IN_CONTEXT, String.class);
					try {
						Contract updatedContract
								= contractService.updateContract(contract,
										new ContractController.UpdateContractCommand(null,subscriptionId,plan.getId(),
												Status.ACTIVE_SUBSCRIPTION));
						setContextVariable(context, BILLING_CONTRACT_IN_CONTEXT, updatedContract);
						contribution.setExitStatus(ExitStatus.COMPLETED);
					} catch (Exception exception) {
						contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
								String.format(CONTRACT_FAILURE_MESSAGE, billingAccount.getId())));
					}
					return RepeatStatus.FINISHED;

				}, transactionManager)
				.build();
	}

	/**
	 * Attaches each billable resource from the request to the contract. The list is read as a raw
	 * String from the job execution context and parsed as JSON into BillableResource objects, so
	 * that entry must hold the JSON text of the list. A null or empty list fails the step; a parse
	 * error or a failing create is not caught and leaves the tasklet.
	 */
	public Step createBillableResourceStep() {
		return new StepBuilder("createBillableResource", jobRepository)
				.tasklet((contribution, context) -> {
					String billableResourceStr = context.getStepContext().getStepExecution().getJobExecution().getExecutionContext().getString(REQUEST_BILLABLE_RESOURCE);
					List<BillableResource> billableResourceList = jsonMapper.readValue(billableResourceStr, new TypeReference<List<BillableResource>>() {});
					Contract contract = getContextVariable(context, BILLING_CONTRACT_IN_CONTEXT, Contract.class);
					if (CollectionUtils.isEmpty(billableResourceList)) {
						contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED, "Could not find billable resource mapping in the request"));
					} else {
						// Each resource becomes a CreateBillableResource of its type and id under
						// the same contract id; if one create throws, the loop stops at that
						// resource.
						billableResourceList.forEach(billableResource -> {
							CreateBillableResource createBillableResourceRequest = new CreateBillableResource(billableResource.getType(), billableResource.getId());
							billableResourceService.create(contract.getId(), createBillableResourceRequest);
						});
						contribution.setExitStatus(ExitStatus.COMPLETED);
					}
					return RepeatStatus.FINISHED;
				}, transactionManager)
				.build();
	}

	/**
	 * Runs only on the NO branch after the payment profile step, and acts on the account created
	 * earlier in this same run, passing false as the last updateAccount argument and null for the
	 * other two.
	 */
	public Step deactivateAccountStep() {
		return new StepBuilder("deactivateAccount", jobRepository)
			.tasklet((contribution, context) -> {
				final Account billingAccount = getContextVariable(context, BILLING_ACCOUNT_IN_CONTEXT, Account.class);
				try {
					accountService.updateAccount(billingAccount,null,null,false);
					contribution.setExitStatus(ExitStatus.COMPLETED);
				}
				catch (Exception exception) {
					contribution.setExitStatus(new ExitStatus(EXIT_STATUS_FAILED,
							String.format("Failed to deactivate billing account : %s", billingAccount.getId())));
				}
					return RepeatStatus.FINISHED;

			}, transactionManager)
			.build();
	}

	/**
	 * Ends the NO branch with a FAILED exit status, so the run is reported as failed even when
	 * deactivation succeeded.
	 */
	public Step failProcessStep() {
		return new StepBuilder("failProcess", jobRepository)
			.tasklet((contribution, context) -> {
				contribution.setExitStatus(ExitStatus.FAILED);
				return RepeatStatus.FINISHED;
			}, transactionManager)
			.build();
	}

	/**
	 * Restarts a stored execution through the job operator and reports the new execution id. If
	 * the restarted execution exists and its exit code is not FAILED, the billing account id is
	 * read from its context; otherwise errorMsg asks for a fresh run with attemptRun true, which
	 * createAndExecute turns into a new job instance. Batch restart errors are logged and rethrown
	 * as IllegalArgumentException.
	 */
	@Override
	public Map<String, String> resume(final Long jobExecutionId) {

		Map<String,String> jobExecInfo = new HashMap<>();
		try {
			final Long executionId = jobOperator.restart(jobExecutionId);
			jobExecInfo.put("referenceId", String.valueOf(executionId));
			JobExecution jobExecution = jobExplorer.getJobExecution(executionId);
			// jobExplorer returns null for an unknown id, and the null check sends that case to
			// the error branch.
			if (jobExecution != null && !EXIT_STATUS_FAILED.equals(jobExecution.getExitStatus().getExitCode())) {
				Account billingAccount = getContextVariable(jobExecution,BILLING_ACCOUNT_IN_CONTEXT,Account.class);
				jobExecInfo.put("billingAccountId",billingAccount.getId().toString());
			}
			else {
				jobExecInfo.put("errorMsg","Failed to resume job. Try executing the job again with correct input " +
						"data and parameter attemptRun set to true");
			}
		} catch (JobInstanceAlreadyCompleteException | NoSuchJobExecutionException | NoSuchJobException | JobRestartException | JobParametersInvalidException e) {
			log.error("Unable to restart job", e);
			throw new IllegalArgumentException(e.getMessage());
		}

		log.info("Job Restart Info : {}", jobExecInfo);
		return jobExecInfo;
	}

	@Bean
	JobExecutionDecider isPaymentProfileCreated() {
		return (jobExecution, stepExecution) -> {
			String paymentProfileId = (stepExecution != null &&
					(stepExecution.getJobExecution()).getExecutionContext().containsKey(PAYMENT_PROFILE_ID_IN_CONTEXT)) ?
					(stepExecution.getJobExecution()).getExecutionContext().getString(PAYMENT_PROFILE_ID_IN_CONTEXT) : null;
			log.info("Payment profile id in execution decider : {}",paymentProfileId);
			if(paymentProfileId == null) {
				return new FlowExecutionStatus("NO");
			}
			return new FlowExecutionStatus("YES");
		};
	}

	/**
	 * Builds the job for this request, registers it, launches it and sums up the outcome. The plan
	 * id picks the trial or paid flow, and the listener keeps the execution object so its status,
	 * step exit statuses and context can be read after run returns.
	 */
	@Override
	public Map<String,String> createAndExecute(final OnboardController.BillingOnboardRequest billingOnboardRequest, final boolean attemptRun) {

		/**
		 * Get a reference to the job execution object as part of the listener's beforeJob and
		 * afterJob methods, so that the execution details are available once the job has run.
		 */
		JobExecution[] jobExecution = new JobExecution[]{null};

		FlowBuilder<FlowJobBuilder> onboardJobBuilder
					= (billingOnboardRequest.getPlan().getId().equals(TRIAL_PRODUCT_NAME)) ?
					getFlowJobBuilderForTrialPlan(billingOnboardRequest) :
					getFlowJobBuilder(billingOnboardRequest);
		final Job onboardJob = onboardJobBuilder
                .end()
				.listener(new JobExecutionListener() {

					@Override
					public void beforeJob(final JobExecution beforeJobExecution) {
						jobExecution[0] = beforeJobExecution;
					}

					@Override
					public void afterJob(final JobExecution afterJobExecution) {
						jobExecution[0] = afterJobExecution;
						failStepsWithFailedExitCode(afterJobExecution);

					}

				}).build();

		try {
			// Each call builds a new Job with the same name, on-boarding, so an earlier
			// registration is removed first; registering again without that raises
			// DuplicateJobException.
			if(jobRegistry.getJobNames().contains(onboardJob.getName()))
				jobRegistry.unregister(onboardJob.getName());
			jobRegistry.register(new ReferenceJobFactory(onboardJob));
		} catch (DuplicateJobException e) {
			log.error("Unable to register onboard job", e);
		}
        // The organization id alone identifies the job instance, so a second run for the same
        // organization restarts it, or is refused with JobInstanceAlreadyCompleteException after a
        // completed run. With attemptRun, the current epoch milliseconds add a distinct parameter
        // and make a new instance each time.
        JobParametersBuilder jobParametersBuilder = new JobParametersBuilder()
                .addString("organizationId", billingOnboardRequest.getOrganization().getId().toString());
		if (attemptRun) {
			jobParametersBuilder.addString("attemptedAt", String.valueOf(Instant.now().toEpochMilli()));
		}
		try {
			// Launch errors are logged and rethrown as IllegalArgumentException carrying the batch
			// message.
			jobLauncher.run(onboardJob, jobParametersBuilder.toJobParameters());
		} catch (JobExecutionAlreadyRunningException | JobRestartException |
				JobInstanceAlreadyCompleteException | JobParametersInvalidException e) {
			log.error("Error executing offboard process", e);
			throw new IllegalArgumentException(e.getMessage());
		}

		/**
		 * The captured job execution is updated after running the job; persist its details.
		 */
		jobRepository.update(jobExecution[0]);
		Map<String,String> jobExecInfo = new HashMap();
		jobExecInfo.put("referenceId", String.valueOf((jobExecution[0].getId())));
		jobExecInfo.put("status", String.valueOf(jobExecution[0].getStatus()));
		// Present only if createAccountStep stored it; when null, for example after a refused
		// customer type, no billingAccountId is reported.
		Account billingAccount = getContextVariable(jobExecution[0],BILLING_ACCOUNT_IN_CONTEXT,Account.class);
		if(billingAccount != null)
			jobExecInfo.put("billingAccountId",billingAccount.getId().toString());
		// status holds the BatchStatus name, so this matches a failed run; the exit description of
		// the first step found with exit code FAILED becomes errorMsg, such as the createAccount
		// message naming a refused customer type.
		if(EXIT_STATUS_FAILED.equals(jobExecInfo.get("status"))) {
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

	/**
	 * Trial flow: a straight chain of four steps with no payment profile or subscription; each
	 * next follows only a COMPLETED exit status, so a FAILED step stops the chain there.
	 */
	private FlowBuilder<FlowJobBuilder> getFlowJobBuilderForTrialPlan(final OnboardController.BillingOnboardRequest billingOnboardRequest) {
		return new JobBuilder("on-boarding", jobRepository)
				.flow(initOnboardStep(billingOnboardRequest))
				.next(createAccountStep())
				.next(createTrialContractStep())
				.next(createBillableResourceStep());
	}

	/**
	 * Paid flow: on("*") sends every outcome of the payment profile step, including FAILED, to the
	 * decider. NO deactivates the account and fails the run; YES continues through the contract,
	 * subscription and billable resources to the contract update.
	 */
	private FlowBuilder<FlowJobBuilder> getFlowJobBuilder(OnboardController.BillingOnboardRequest billingOnboardRequest) {
		return new JobBuilder("on-boarding", jobRepository)
				.flow(initOnboardStep(billingOnboardRequest))
				.next(createAccountStep())
				.next(createPaymentProfileStep())
				.on("*")
				.to(isPaymentProfileCreated()).on("NO").to(deactivateAccountStep()).next(failProcessStep())
				.from(isPaymentProfileCreated()).on("YES").to(createContractStep())
				.next(createSelfServiceSubscriptionStep())
				.next(createBillableResourceStep())
				.next(updateContractStep());
	}

}
