/*
 * Onboards a billing customer as a chain of steps, each naming the next in @Next: account
 * creation, payment profile, trial contract, regular contract, self-service subscription, billable
 * resources, then a final contract update. Every step receives the same OnboardContext and
 * request, and earlier steps store the account id, payment profile id, contract and subscription
 * id in the context for later ones to read. A plan id equal to TRIAL_PRODUCT_NAME selects the
 * trial path, which sets a trial expiry, creates an internal active contract and skips the payment
 * profile, regular contract, subscription and final update. Failures are handled by
 * rollbackOnboardProcess, which returns a failed result.
 */
package io.taltenor.billing.process;

import io.taltenor.billing.config.ChargebeePlan.PlanType;
import io.taltenor.billing.controller.ContractController.UpdateContractCommand;
import io.taltenor.billing.controller.OnboardController.BillingOnboardRequest;
import io.taltenor.billing.controller.PaymentProfileController.AddressBase;
import io.taltenor.billing.controller.PaymentProfileController.CreateSignupPaymentProfile;
import io.taltenor.billing.controller.PaymentProfileController.Site;
import io.taltenor.billing.controller.SelfServiceSubscriptionController.CreateSubscription;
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
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

@Process("Onboard Customer")
@Slf4j
public class OnboardProcess {
	
	private static final String TRIAL_PROVIDER_ID = "NetfoundyInternal";
	
	private static final String TRIAL_PRODUCT_ID = "NetfoundyTrialPlan";
	
	/**
	 * Every step compares the request's plan id with this value to choose between the trial path
	 * and the paid self-service path, and it is also stored as the product name of the trial
	 * contract.
	 */
	private static final String TRIAL_PRODUCT_NAME = "Taltenor-Trial";
	
	private final AccountService accountService;
	
	private final ContractService contractService;
	
	private final PaymentProfileService paymentProfileService;
	
	private final SubscriptionConfigService subscriptionConfigService;
	
	private final SelfServiceSubscriptionService selfServiceSubscriptionService;
	
	private final BillableResourceService billableResourceService;
	
	/**
	 * Length of the trial in days, read from a Spring property that defaults to 30 when unset;
	 * only the trial path uses it.
	 */
	private final int freeTrialDays;
	
	public OnboardProcess(AccountService accountService, 
			ContractService contractService,
			PaymentProfileService paymentProfileService,
		    SubscriptionConfigService subscriptionConfigService,
		    SelfServiceSubscriptionService selfServiceSubscriptionService,
		    BillableResourceService billableResourceService,
		    @Value("${io.taltenor.billing.freetrial.maxdays:30}") int freeTrialDays) {
		this.accountService = accountService;
		this.contractService = contractService;
		this.paymentProfileService = paymentProfileService;
		this.subscriptionConfigService = subscriptionConfigService;
		this.selfServiceSubscriptionService = selfServiceSubscriptionService;
		this.billableResourceService = billableResourceService;
		this.freeTrialDays = freeTrialDays;
	}
	
	/**
	 * First step: creates a self-service account for the organization and, on the trial path, sets
	 * its expiry. It stores the account id in the context, which every later step and the rollback
	 * rely on, and returns a map with status and billingAccountId.
	 */
	@Step("Onboard Customer")
	@Next("createPaymentProfile")
	public ProcessResult<Map<String, String>> onboardCustomer(OnboardContext context,
			BillingOnboardRequest billingOnboardRequest) {
		Map<String, String> processInfo = new HashMap();
		// create Billing Account
		Account billingAccount = accountService.createAccount(billingOnboardRequest.getOrganization().getId(),
				BillingMode.SelfService);
		// Check for Trial flow
		if(TRIAL_PRODUCT_NAME.equals(billingOnboardRequest.getPlan().getId())) {
			// Expiry is counted from the account's creation time, so with the default of 30 days
			// an account created at time T expires at T plus 30 days.
			accountService.setTrialExpiryTime(billingAccount,
					billingAccount.getCreatedAt().plus(freeTrialDays, ChronoUnit.DAYS));
		}
		log.info("Account created successfully. AccountId:{}", billingAccount.getId());
		processInfo.put("status", "COMPLETED");
		processInfo.put("billingAccountId", billingAccount.getId().toString());
		// Later steps read the account id from the context, so it must be set before this step
		// reports success.
		context.setAccountId(billingAccount.getId());
		return ProcessResult.value(processInfo).success();
	}
	
	/**
	 * Builds a signup payment profile from the organization name, the account id and the
	 * customer's zip and country code, then records the created profile's id in the context for
	 * createContract.
	 */
	@Step("Create Payment Profile")
	@Next("createTrialContract")
	private ProcessResult<Void> createPaymentProfile(OnboardContext context,
			BillingOnboardRequest billingOnboardRequest) {

		// check for trial flow
		if (billingOnboardRequest.getPlan().getId().equals(TRIAL_PRODUCT_NAME)) {
			log.debug("Skip createPaymentProfile for the Trial flow. AccountId:{}", context.getAccountId());
			return ProcessResult.skipped();
		}

		try {
			// The cast requires the request's customer to be a SelfServiceCustomer; a
			// ClassCastException here is caught below and rethrown as IllegalArgumentException.
			SelfServiceCustomer selfServiceCustomer = (SelfServiceCustomer) billingOnboardRequest.getCustomer();
			// create chargebee customer profile
			CreateSignupPaymentProfile createSignupPaymentProfile = new CreateSignupPaymentProfile(
					new Site(billingOnboardRequest.getOrganization().getName(),
							billingOnboardRequest.getOrganization().getName(), null, context.getAccountId()));
			createSignupPaymentProfile.setFirst_name(createSignupPaymentProfile.getFirst_name());
			createSignupPaymentProfile.setLast_name(createSignupPaymentProfile.getLast_name());
			createSignupPaymentProfile.setEmail(createSignupPaymentProfile.getEmail());
			createSignupPaymentProfile.setPayment_method(createSignupPaymentProfile.getPayment_method());
			// A missing zip or country code is sent as an empty string rather than null.
			createSignupPaymentProfile.setLocation(new AddressBase(
					Optional.ofNullable(selfServiceCustomer.getZipCode()).orElse(""),
					Optional.ofNullable(selfServiceCustomer.getCountryCode()).orElse("")));
			log.info("Create payment profile command : {}", createSignupPaymentProfile);
			Optional<PaymentProfile> customerPaymentProfile = paymentProfileService.createPaymentProfile(createSignupPaymentProfile);
			// An empty Optional throws inside the lambda, and the catch below wraps that exception
			// again, so callers see one IllegalArgumentException whose cause carries the first
			// message.
			customerPaymentProfile.ifPresentOrElse(paymentProfile -> context.setPaymentProfileId(paymentProfile.getId()),() -> {
						throw new IllegalArgumentException(
								"Failed to create customer payment profile for the billing AccountId:"
										+ context.getAccountId());
			});
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Failed to create customer payment profile for the billing AccountId:" + context.getAccountId(), e);
		}
		log.info("Customer Profile created successfully for the accountId:{}", context.getAccountId());
		return ProcessResult.success();
	}
	
	/**
	 * Runs only on the trial path. It creates an internal contract already in ACTIVE_SUBSCRIPTION
	 * status and stores only its id, so context.getContract() stays null for trial accounts.
	 */
	@Step("Create Trial Contract")
	@Next("createContract")
	private ProcessResult<Void> createTrialContract(OnboardContext context,
			BillingOnboardRequest billingOnboardRequest) {
        // Check for Trial flow
		if (!billingOnboardRequest.getPlan().getId().equals(TRIAL_PRODUCT_NAME)) {
			return ProcessResult.skipped();
		}
		Contract contract = contractService.createContract(context.getAccountId(),
				Provider.TALTENOR_INTERNAL, TRIAL_PROVIDER_ID, TRIAL_PRODUCT_ID, TRIAL_PRODUCT_NAME,
				Status.ACTIVE_SUBSCRIPTION);
		context.setContractId(contract.getId());
		log.info("Trail Contract created successfully for the accountId:{}", context.getAccountId());
		return ProcessResult.success();
	}
	
	/**
	 * Paid path only: creates a Chargebee contract whose provider id is the payment profile id
	 * from createPaymentProfile, with empty product fields and NO_SUBSCRIPTION status until finish
	 * updates it.
	 */
	@Step("Create Contract ")
	@Next("createSelfServiceSubscription")
	private ProcessResult<Account> createContract(OnboardContext context, BillingOnboardRequest billingOnboardRequest) {
		if (billingOnboardRequest.getPlan().getId().equals(TRIAL_PRODUCT_NAME)) {
			log.debug("Skip createContract for the Trial flow. AccountId:{}", context.getAccountId());
			return ProcessResult.skipped();
		}
			Contract contract = contractService.createContract(context.getAccountId(), Provider.CHARGEBEE,
					context.getPaymentProfileId(), "", "", Status.NO_SUBSCRIPTION);
			context.setContractId(contract.getId());
			// Both the id and the full contract are kept, because createSelfServiceSubscription
			// and finish need the Contract object while createBillableResource needs only the id.
			context.setContract(contract);
			log.info("Contract created successfully for the accountId:{}", context.getAccountId());
			return ProcessResult.success();
	}
	
	/**
	 * Paid path only: loads the subscription config for the plan id, looks up the payment profile
	 * by the contract's provider id and creates the subscription, saving its id in the context for
	 * finish.
	 */
	@Step("Create Self Service Subscription")
	@Next("createBillableResource")
	private ProcessResult<Void> createSelfServiceSubscription(OnboardContext context,
			BillingOnboardRequest billingOnboardRequest) {
		if (billingOnboardRequest.getPlan().getId().equals(TRIAL_PRODUCT_NAME)) {
			log.debug("Skip createSelfServiceSubscription for the Trial flow. AccountId:{}", context.getAccountId());
			return ProcessResult.skipped();
		}
		
		Contract contract = context.getContract();
		try {
			// Fetch subscription config
			SubscriptionConfig subscriptionConfig = subscriptionConfigService
					.getSubscriptionConfig(billingOnboardRequest.getPlan().getId(), PlanType.SelfService);
			// Fetch payment profile
			Optional<PaymentProfile> paymentProfile = paymentProfileService
					.getPaymentProfile(context.getContract().getProviderId());
			// A missing profile is thrown inside the try, so it also reaches the caller wrapped by
			// the catch below.
			if (paymentProfile.isEmpty()) {
				throw new IllegalArgumentException(
						"Failed to rertrieve customer payment profile for the providerId:" + contract.getProviderId());
			}

			CreateSubscription createSubscriptionRequest = new CreateSubscription(contract.getAccountId().toString(),
					contract.getProviderId());
			Optional<Subscription> subscription = selfServiceSubscriptionService.createSelfServiceSubscription(
					contract, paymentProfile.get(), createSubscriptionRequest, subscriptionConfig);
			subscription.ifPresentOrElse(s -> context.setSubscriptionId(s.getId()), () -> {
				throw new IllegalArgumentException(
						"Self subscription failed for the billing AccountId:" + context.getAccountId());
			});
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Self subscription failed for the billing AccountId:" + context.getAccountId(), e);
		}
		log.debug("Self Subscription created successfully for the AccountId: {}", context.getAccountId());
		return ProcessResult.success();
	}
	
	/**
	 * Runs on both paths, because contractId is set either by createTrialContract or by
	 * createContract. Each resource in the request is created against that contract, and a null
	 * resource list throws a NullPointerException that this step does not catch.
	 */
	@Step("Create Billable Resource")
	@Next("finish")
	private ProcessResult<Void> createBillableResource(OnboardContext context,
			BillingOnboardRequest billingOnboardRequest) {
		billingOnboardRequest.getBillableResource().forEach(billableResource -> {
			CreateBillableResource createBillableResourceRequest = new CreateBillableResource(billableResource.getType(),
					billableResource.getId());
			billableResourceService.create(context.getContractId(), createBillableResourceRequest);
		});
		log.debug("Billable Resources created successfully for the accountId:{}", context.getAccountId());
		return ProcessResult.success();
	}
	
	@Step("Finish Update Contract")
	private ProcessResult<Void> finish(OnboardContext context, BillingOnboardRequest billingOnboardRequest) {
		// Check for trial flow. Ignore if trial user
		if (billingOnboardRequest.getPlan().getId().equals(TRIAL_PRODUCT_NAME)) {
			log.info("Trial onboarding completed successfully for the AccountId:{}", context.getAccountId());
			return ProcessResult.skipped();
		}
		// update contract
		contractService.updateContract(context.getContract(),
				new UpdateContractCommand(null, context.getSubscriptionId(), billingOnboardRequest.getPlan().getId(),
						Status.ACTIVE_SUBSCRIPTION));

		log.info("Self onboarding completed successfully for the accountId:{}", context.getAccountId());
		return ProcessResult.success();
	}
	
	/**
	 * Called with the exception that stopped the process, and it returns a failed result in every
	 * case.
	 */
	@ExceptionHandler
	private ProcessResult<Void> rollbackOnboardProcess(Exception e, OnboardContext context, BillingOnboardRequest billingOnboardRequest) {
		log.warn("Customer onboarding failed with the exception {}", e);
		// Check for Trial flow
		if (!billingOnboardRequest.getPlan().getId().equals(TRIAL_PRODUCT_NAME)) {
			if (Optional.ofNullable(context.getPaymentProfileId()).isEmpty()) {
				Optional.ofNullable(context.getAccountId()).ifPresent(accountId -> accountService
						.updateAccount(accountService.getAccountById(accountId).get(), null, null, false));
			}
		}
		return ProcessResult.fail();
	}
	
	@Data
    @Builder
    @Jacksonized
	public static class OnboardContext {
		UUID accountId;
		UUID contractId;
		/**
		 * Set only on the paid path; trial runs fill contractId alone.
		 */
		Contract contract;
		String subscriptionId;
		String paymentProfileId;	
	}

}
