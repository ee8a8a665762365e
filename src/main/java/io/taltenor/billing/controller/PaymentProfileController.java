/*
 * Exposes the payment-profile REST endpoints and coordinates three services: the profile service
 * that creates, reads, updates and deletes profiles, the contract service that links a profile id
 * to a billing account, and the account service. Handlers that act on an existing profile first
 * look up its contracts by profile id. They take the billing account id from the first contract,
 * run the matching authorization check, and only then load the profile and act. Creation runs the
 * other way: the request's billing account is authorized and checked for being active, the profile
 * is created, and a contract with status NO_SUBSCRIPTION records the link. Most responses pass
 * through checkSelfServiceCardStatus, and the nested static classes are the request bodies with
 * their validation rules.
 */
package io.taltenor.billing.controller;

import com.chargebee.models.enums.AutoCollection;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mysql.cj.util.StringUtils;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.AllNotNull;
import io.taltenor.billing.util.DataNotFoundException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
public class PaymentProfileController {
    /**
     * Used only to serialize request bodies for the info logs; a body it cannot serialize makes
     * writeValueAsString throw JsonProcessingException, which the handlers declare, so the request
     * fails before any service call.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Shared by the not-found errors raised after the contract check passes; %s receives the
     * profile id from the path.
     */
    private static final String PAYMENT_NOT_FOUND_ERROR_MSG = "Payment profile not found for id : %s";

    private final PaymentProfileService paymentProfileService;
    private final AccountService accountService;
    private final ContractService contractService;
    /**
     * Passed to the non-signup create call and to the full and base-info updates; the signup
     * create and the payment-terms update do not receive it.
     */
    private final Integer calendarBillingDate;
    private final AuthUtilService authUtilService;

    /**
     * Spring injects the services; calendarBillingDate comes from the
     * io.taltenor.billing.chargebee.calendarbilling.date property and falls back to 1 when the
     * property is not set.
     */
    @Autowired
    public PaymentProfileController(PaymentProfileService paymentProfileService, AccountService accountService,
                                    ContractService contractService,
                                    @Value("${io.taltenor.billing.chargebee.calendarbilling.date:1}")
                                    Integer calendarBillingDate, AuthUtilService authUtilService) {
        this.paymentProfileService = paymentProfileService;
        this.accountService = accountService;
        this.contractService = contractService;
        this.calendarBillingDate = calendarBillingDate;
        this.authUtilService = authUtilService;
    }

    /**
     * Matched only when the request carries the header Create-Mode=signup; Spring prefers this
     * mapping over the header-less POST below for such requests, so other POSTs to the same path
     * reach the CreatePaymentProfile handler.
     */
    @PostMapping(value = "/payment-profiles", headers = "Create-Mode=signup", consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public io.taltenor.billing.domain.paymentprofile.PaymentProfile createPaymentProfile(@NotNull @Valid @RequestBody CreateSignupPaymentProfile createSignupPaymentProfileCommand) throws JsonProcessingException {
        log.info("Payment profile create request (signup) : {}",
                objectMapper.writeValueAsString(createSignupPaymentProfileCommand));

        // Authorization runs against the billing account id in the request before anything is
        // looked up or created.
        authUtilService.validatePaymentProfileCreate(createSignupPaymentProfileCommand.getSite().getBilling_account_id());
        Optional<Account> account =
                accountService.getAccountById(createSignupPaymentProfileCommand.getSite().getBilling_account_id());

        // A missing account and an inactive one are both reported as not found; isEmpty must be
        // tested first, because the || short-circuits and get() on an empty Optional would throw
        // NoSuchElementException.
        if(account.isEmpty() || ! account.get().isActive())
            throw new IllegalStateException(String.format("Payment profile could not be created, billing " +
                    "account id : %s not found",
                    createSignupPaymentProfileCommand.getSite().getBilling_account_id()));

        /**
         * Creates a payment profile in Chargebee and creates the respective entry in the contracts table.
         */
        Optional<io.taltenor.billing.domain.paymentprofile.PaymentProfile> paymentProfile =
                paymentProfileService.createPaymentProfile(createSignupPaymentProfileCommand);

        // The service signals failure with an empty Optional rather than an exception, so this
        // turns it into an error before any contract is written.
        if (paymentProfile.isEmpty())
            throw new IllegalStateException("Payment profile could not be created");

        // No existing profile or contract is looked up on this path, so each signup call creates a
        // new profile and a new contract; the profile id passed here is what the other handlers
        // later search contracts by.
        contractService.createContract(createSignupPaymentProfileCommand.getSite().getBilling_account_id(),
                Provider.CHARGEBEE, paymentProfile.get().getId(), "",
                "", Status.NO_SUBSCRIPTION);

        log.info("Payment profile with id : {} created successfully for billing account id : {}",
                paymentProfile.get().getId(),
                createSignupPaymentProfileCommand.getSite().getBilling_account_id());

        // Unlike the header-less create, the signup response goes through the self-service card
        // check.
        return checkSelfServiceCardStatus(paymentProfile.get());
    }

    /**
     * Attach payment to existing site.
     * Creates or updates a payment profile in Chargebee and creates the respective entry in the contracts table
     * when no active contract exists for it.
     *
     * @param createPaymentProfileCommand - payment profile details including the site
     * @return the created or updated payment profile
     */
    @PostMapping(value = "/payment-profiles",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public io.taltenor.billing.domain.paymentprofile.PaymentProfile createPaymentProfile(@Valid @RequestBody CreatePaymentProfile createPaymentProfileCommand) throws JsonProcessingException {
        log.info("Payment profile create request: {}", objectMapper.writeValueAsString(createPaymentProfileCommand));
        authUtilService.validatePaymentProfileCreate(createPaymentProfileCommand.getSite().getBilling_account_id());

        // check if the given `billing_account_id` exists as active account
        Optional<Account> account =
                accountService.getAccountById(createPaymentProfileCommand.getSite().getBilling_account_id());

        // Here a missing or inactive account raises IllegalArgumentException, whereas the signup
        // handler raises IllegalStateException for the same condition.
        if(account.isEmpty() || ! account.get().isActive()) {
            throw new IllegalArgumentException(String.format("Payment profile could not be created, billing " +
                    "account id : %s not found",
                    createPaymentProfileCommand.getSite().getBilling_account_id()));
        }

        /**
         * Check and see if this `PaymentProfile` exists already to avoid duplication otherwise create or update
         * in the Chargebee API.
         */
        Optional<io.taltenor.billing.domain.paymentprofile.PaymentProfile> paymentProfile = paymentProfileService.findPaymentProfile(createPaymentProfileCommand);

        // When findPaymentProfile returns a profile for this request, that profile is updated
        // under its existing id instead of a new one being created; both branches pass
        // calendarBillingDate.
        if (paymentProfile.isEmpty()) {
            paymentProfile =
                    paymentProfileService.createPaymentProfile(createPaymentProfileCommand, calendarBillingDate);
        } else {
            paymentProfile =
                    paymentProfileService.updatePaymentProfile(paymentProfile.get().getId(),
                            createPaymentProfileCommand, calendarBillingDate);
        }

        // Covers an empty result from either the create or the update branch, so the message says
        // created even when the update failed.
        if (paymentProfile.isEmpty())
            throw new IllegalStateException("Payment profile could not be created");

        /**
         * Ensure a contract exists for the profile id without creating duplicate active contracts
         */
        Set<Contract> contracts = contractService.findContract(paymentProfile.get().getId(), null, true);
        // A contract is added only when none is found for the profile id. Example: the first POST
        // creates a profile and a contract; a second POST whose profile is found updates it, finds
        // the existing contract, and writes no second one.
        if(CollectionUtils.isEmpty(contracts)) {
            contractService.createContract(createPaymentProfileCommand.getSite().getBilling_account_id(),
                    Provider.CHARGEBEE, paymentProfile.get().getId(), "",
                    "", Status.NO_SUBSCRIPTION);
        }

        log.info("Payment profile with id : {} created successfully for billing account id : {}",
                paymentProfile.get().getId(),
                createPaymentProfileCommand.getSite().getBilling_account_id());

        // Returned without the self-service card check that the signup and read handlers apply.
        return paymentProfile.get();
    }

    @GetMapping(value = "/payment-profiles/{paymentProfileId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public io.taltenor.billing.domain.paymentprofile.PaymentProfile getPaymentProfile(@NotNull @PathVariable String paymentProfileId) {
        // Check if this payment profile exists in contracts table
        Set<Contract> contracts = contractService.findContract(paymentProfileId, null, true);
        // The contract lookup comes first because it supplies the account id that authorization
        // needs; a profile with no contract is reported as not found before the profile service is
        // called.
        if(CollectionUtils.isEmpty(contracts))
            throw new DataNotFoundException(String.format("Could not find a valid contract for the payment profile id : %s",
                    paymentProfileId));
        // If the set holds contracts for more than one account, the account checked is whichever
        // one the set's iterator yields first.
        authUtilService.validatePaymentProfileRead(contracts.iterator().next().getAccountId());

        Optional<io.taltenor.billing.domain.paymentprofile.PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(paymentProfileId);

        if (paymentProfile.isEmpty())
            throw new DataNotFoundException(String.format(PAYMENT_NOT_FOUND_ERROR_MSG,
                    paymentProfileId));

        return checkSelfServiceCardStatus(paymentProfile.get());
    }

    @GetMapping(value = "/payment-profiles", produces = MediaType.APPLICATION_JSON_VALUE)
    public Set<io.taltenor.billing.domain.paymentprofile.PaymentProfile> getPaymentProfiles(@RequestParam(value = "billingAccountId", required = false)
                                                  UUID billingAccountId) {
        // return all payment profiles for the respective billing accountId
        Set<io.taltenor.billing.domain.paymentprofile.PaymentProfile> paymentProfileList = new HashSet<>();
        // A missing billingAccountId is rejected as not found before any authorization check, so
        // this endpoint never lists profiles across accounts.
        if (billingAccountId == null) {
            throw new DataNotFoundException("Payment profiles not found or unable to find payment " +
                    "profiles for the supplied request argument");
        } else {
            /**
             * Get the active contracts for the given `billing account id` and load the profiles
             * of those that carry a provider id
             */
            authUtilService.validatePaymentProfileRead(billingAccountId);
            // An account with no contracts is an error, but one whose contracts all lack a
            // provider id yields an empty set rather than an error.
            Set<Contract> contracts = contractService.findContract(billingAccountId, true);
            if(CollectionUtils.isEmpty(contracts))
                throw new DataNotFoundException(String.format("Could not find a valid contract for the for billing " +
                        "account id : %s . Cannot find payment profiles", billingAccountId));

            // Only contracts with a non-empty provider id are reloaded, using that provider id as
            // the profile id; profiles the service cannot find are skipped without failing the
            // request, and the HashSet merges profiles that compare equal, in no fixed order.
            contracts.stream()
                    .filter(contract -> ! StringUtils.isNullOrEmpty(contract.getProviderId()))
                    .collect(Collectors.toSet())
                    .forEach(contract ->
                            {
                                Optional<io.taltenor.billing.domain.paymentprofile.PaymentProfile> paymentProfile =
                                        paymentProfileService.getPaymentProfile(contract.getProviderId());

                                if(paymentProfile.isPresent())
                                    paymentProfileList.add(checkSelfServiceCardStatus(paymentProfile.get()));
            });
        }

        return paymentProfileList;
    }

    /**
     * Complete and full update of payment profile for a given profile id
     * @param paymentProfileId - id of the payment profile to update
     * @param updatePaymentProfileCommand - new payment profile details
     * @return the updated payment profile
     * @throws JsonProcessingException - if the request cannot be serialized for logging
     */
    @PutMapping(value = "/payment-profiles/{paymentProfileId}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public io.taltenor.billing.domain.paymentprofile.PaymentProfile updatePaymentProfile(@NotNull @PathVariable String paymentProfileId,
                                    @Valid @RequestBody PaymentProfile updatePaymentProfileCommand) throws JsonProcessingException {
        log.info("Payment profile update request: {}", objectMapper.writeValueAsString(updatePaymentProfileCommand));

        // Check if this payment profile exists in contracts table
        Set<Contract> contracts = contractService.findContract(paymentProfileId, null, true);
        if(CollectionUtils.isEmpty(contracts))
            throw new DataNotFoundException(String.format("Could not find a valid contract for payment profile id : %s . Cannot update payment profile",
                    paymentProfileId)){};
        // Updates require the update permission for the account of that same first contract.
        authUtilService.validatePaymentProfileUpdate(contracts.iterator().next().getAccountId());

        // if payment profile (id) does not exist then throw `DataNotFoundException` exception
        Optional<io.taltenor.billing.domain.paymentprofile.PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(paymentProfileId);

        // The existence check comes before the update, so a profile that has a contract but no
        // provider record yields not found rather than the update's IllegalStateException.
        if (paymentProfile.isEmpty())
            throw new DataNotFoundException(String.format(PAYMENT_NOT_FOUND_ERROR_MSG, paymentProfileId));

        // PUT sends the whole PaymentProfile body, including company, phone and billing address,
        // to the full update along with calendarBillingDate.
        paymentProfile =
                paymentProfileService.updatePaymentProfile(paymentProfileId,
                        updatePaymentProfileCommand, calendarBillingDate);

        if (paymentProfile.isEmpty())
            throw new IllegalStateException("Payment profile could not be updated");

        log.info("Payment profile with id : {} updated successfully", paymentProfile.get().getId());

        return checkSelfServiceCardStatus(paymentProfile.get());
    }

    /**
     * A header-less PATCH on this path lands here, while requests with Patch-Type=payment-terms go
     * to updatePaymentTerms; this body holds only names, email and payment method.
     */
    @PatchMapping(value = "/payment-profiles/{paymentProfileId}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public io.taltenor.billing.domain.paymentprofile.PaymentProfile updatePaymentProfileCard(@NotNull @PathVariable String paymentProfileId,
                                                   @NotNull @Valid @RequestBody PaymentProfileBase updatePaymentProfileBase) throws JsonProcessingException {
        log.info("Payment profile update base request: {}", objectMapper.writeValueAsString(updatePaymentProfileBase));

        // Check if this payment profile exists in contracts table
        Set<Contract> contracts = contractService.findContract(paymentProfileId, null, true);
        if(CollectionUtils.isEmpty(contracts))
            throw new DataNotFoundException(String.format("Could not find a valid contract for " +
                    "payment profile id : %s", paymentProfileId));
        authUtilService.validatePaymentProfileUpdate(contracts.iterator().next().getAccountId());

        // if payment profile (id) does not exist then throw `DataNotFoundException` exception
        Optional<io.taltenor.billing.domain.paymentprofile.PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(paymentProfileId);

        if (paymentProfile.isEmpty())
            throw new DataNotFoundException(String.format(PAYMENT_NOT_FOUND_ERROR_MSG, paymentProfileId));

        paymentProfile =
                paymentProfileService.updatePaymentProfileBaseInfo(paymentProfileId, updatePaymentProfileBase,
                        calendarBillingDate);

        if (paymentProfile.isEmpty())
            throw new IllegalStateException(String.format("Payment method could not be updated " +
                    "for payment profile id : %s", paymentProfileId));


        // The account is read only after the profile update succeeds, so a missing account raises
        // an error even though the profile change has already been applied.
        Optional<Account> account =
                accountService.getAccountById(contracts.iterator().next().getAccountId());

        if (account.isEmpty())
            throw new IllegalStateException(String.format("Billing account details not found for " +
                    "payment profile id : %s", paymentProfileId));

        /**
         * If `BillingMode` was in trial mode then move to `SelfService` mode for a valid payment profile update
         */
        if(BillingMode.Trial.equals(account.get().getBillingMode())) {
            // Only Trial moves to SelfService; other modes are left as they are. This runs before
            // the card check, so a trial account whose updated profile has no card gets the
            // INVALID card payment method in this same response.
            accountService.setBillingMode(account.get(), BillingMode.SelfService);
        }

        return checkSelfServiceCardStatus(paymentProfile.get());
    }

    /**
     * Requests carrying Patch-Type=payment-terms are routed here instead of to the header-less
     * PATCH handler above.
     */
    @PatchMapping(value = "/payment-profiles/{paymentProfileId}",
            headers = "Patch-Type=payment-terms",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public io.taltenor.billing.domain.paymentprofile.PaymentProfile updatePaymentTerms(@NotNull @PathVariable String paymentProfileId,
                                            @NotNull @Valid @RequestBody PaymentTerms updatePaymentTerms) throws JsonProcessingException {

        log.info("Payment profile update base request: {}", objectMapper.writeValueAsString(updatePaymentTerms));

        // Check if this payment profile exists in contracts table
        Set<Contract> contracts = contractService.findContract(paymentProfileId, null, true);
        if(CollectionUtils.isEmpty(contracts))
            throw new DataNotFoundException(String.format("Could not find a valid contract for for payment " +
                    "profile id : %s . Cannot update payment terms", paymentProfileId));
        authUtilService.validatePaymentProfileUpdate(contracts.iterator().next().getAccountId());

        // if payment profile (id) does not exist then throw `DataNotFoundException` exception
        Optional<io.taltenor.billing.domain.paymentprofile.PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(paymentProfileId);

        if (paymentProfile.isEmpty())
            throw new DataNotFoundException(String.format(PAYMENT_NOT_FOUND_ERROR_MSG, paymentProfileId));

        /**
         * Payment terms could be updated only if auto collection is `OFF`
         */
        if(paymentProfile.get().getAuto_collection().equals(AutoCollection.ON.name())) {
            // Auto collection is compared with the string name of AutoCollection.ON, so the
            // rejection applies only when the profile reports exactly "ON"; a profile reporting
            // "OFF" proceeds to the terms update.
            throw new IllegalArgumentException(String.format("Could not update payment net term days since " +
                    "the profile %s has auto collection turned ON", paymentProfileId));
        }

        // Only the net term days go to the service; calendarBillingDate is not passed here.
        paymentProfile = paymentProfileService.updatePaymentTerms(paymentProfileId, updatePaymentTerms);

        if (paymentProfile.isEmpty())
            throw new IllegalStateException(String.format("Payment terms could not be updated " +
                    "for payment profile id : %s", paymentProfileId));

        return checkSelfServiceCardStatus(paymentProfile.get());
    }

    @DeleteMapping(value = "/payment-profiles/{paymentProfileId}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public io.taltenor.billing.domain.paymentprofile.PaymentProfile deletePaymentProfile(@NotNull @PathVariable String paymentProfileId) {
        // Check if this payment profile exists in contracts table
        Set<Contract> contracts = contractService.findContract(paymentProfileId, null, true);
        if(CollectionUtils.isEmpty(contracts))
            throw new DataNotFoundException(String.format("Could not find a valid contract for payment profile id : %s",
                    paymentProfileId));
        // Deleting requires the delete permission for the first contract's account.
        authUtilService.validatePaymentProfileDelete(contracts.iterator().next().getAccountId());

        Optional<io.taltenor.billing.domain.paymentprofile.PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(paymentProfileId);

        if (paymentProfile.isEmpty())
            throw new DataNotFoundException(String.format(PAYMENT_NOT_FOUND_ERROR_MSG,
                    paymentProfileId));

        // The profile is deleted before any contract is touched; when deletion returns empty the
        // contracts keep their current status and state.
        paymentProfile = paymentProfileService.deletePaymentProfile(paymentProfileId);

        if (paymentProfile.isEmpty())
            throw new IllegalStateException(String.format("Could not delete payment profile " +
                    "holding subscription data for id : %s", paymentProfileId));

        contracts.forEach(contract -> {
            // Each contract found for the profile is marked CANCELLED_NON_USAGE, with the other
            // update fields passed as null, and is then switched off with setContractState(false).
            contractService.updateContract(contract,
                    new ContractController.UpdateContractCommand(
                            null,null,
                            null, Status.CANCELLED_NON_USAGE));
            contractService.setContractState(contract, false);
        });

        // The returned profile is the one the delete call produced, and the card check still looks
        // up its billing account.
        return checkSelfServiceCardStatus(paymentProfile.get());
    }

    // Self-service accounts without a card get an invalid card payment method in the response
    private io.taltenor.billing.domain.paymentprofile.PaymentProfile checkSelfServiceCardStatus(io.taltenor.billing.domain.paymentprofile.PaymentProfile paymentProfile) {
        // UUID.fromString throws IllegalArgumentException when cf_billing_account_id is not in
        // UUID form and NullPointerException when it is null, so such a profile makes the calling
        // handler fail.
        Optional<Account> billingAccount = accountService.getAccountById(UUID.fromString(paymentProfile.getCf_billing_account_id()));

        // All three conditions are required: a SelfService account whose profile has a card, or a
        // Trial account without a card, gets the profile back unchanged.
        if(billingAccount.isPresent() && BillingMode.SelfService.equals(billingAccount.get().getBillingMode()) && paymentProfile.getCard() == null) {
            // toBuilder makes a new instance with the payment method replaced, so the profile
            // passed in is left unmodified.
            return paymentProfile.toBuilder().payment_method(new io.taltenor.billing.domain.paymentprofile.PaymentProfile.PaymentMethod("CARD", null, null,
                            null, "INVALID")).build();
        }
        return paymentProfile;
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PaymentProfileBase {
        @JsonProperty("firstName")
        @NotBlank(message = "firstName is required and cannot be null or blank")
        String first_name;
        @JsonProperty("lastName")
        @NotBlank(message = "lastName is required and cannot be null or blank")
        String last_name;
        /**
         * Only blankness is checked; no email format constraint applies.
         */
        @NotBlank
        String email;
        @JsonProperty("paymentMethod")
        @NotNull
        @Valid
        PaymentMethod payment_method;
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PaymentProfile extends PaymentProfileBase {
        @NotBlank
        String company;
        @NotBlank
        String phone;
        @JsonProperty("billingAddress")
        @Valid
        @NotNull(message = "billingAddress is required and cannot be null")
        Address billing_address;
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SignupProfile extends PaymentProfileBase {
        AddressBase location;
    }

    /**
     * Body of the header-less POST: full profile fields plus the site whose billing account id
     * drives authorization and the contract.
     */
    @Getter
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static final class CreatePaymentProfile extends PaymentProfile {
        @Valid
        @NotNull
        private final Site site;
    }

    /**
     * Body of the signup POST: signup fields plus the same site shape as the header-less create.
     */
    @Getter
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static final class CreateSignupPaymentProfile extends SignupProfile {
        @Valid
        @NotNull
        private final Site site;
    }

    @Getter
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static final class Site {
        // could be any string
        @NotNull
        private final String name;
        /**
         * Example: "main-office" passes, while "main office" and "" fail, since the pattern needs
         * one or more characters and none may be whitespace.
         */
        @NotNull
        @Pattern(regexp = "^[^\\s]+$", message = "Site name must not contain spaces")
        private final String label;
        /**
         * Carries no constraint, so it may be omitted.
         */
        @JsonProperty("networkGroupId")
        private final UUID network_group_id;
        /**
         * The only site field this controller reads; it feeds authorization, the account check and
         * the contract.
         */
        @NotNull(message = "billingAccountId is required and cannot be null")
        @JsonProperty("billingAccountId")
        private final UUID billing_account_id;
    }

    /**
     * The class-level constraint is given both field names; the field annotations below allow
     * either field to be null on their own.
     */
    @AllNotNull(fields = {"card_token", "offline_payment_method"}, message = "One of cardToken (or) offlinePaymentMethod is required")
    @Getter
    @EqualsAndHashCode
    @AllArgsConstructor
    @ToString
    public static final class PaymentMethod {
        @JsonProperty("cardToken")
        private final String card_token;
        // @Pattern must match the whole value, so "BANK_TRANSFER" passes while "bank_transfer" or
        // "BANK_TRANSFER_X" fail; a null value passes @Pattern.
        @JsonProperty("offlinePaymentMethod")
        @Pattern(regexp = "BANK_TRANSFER|ACH_CREDIT", message =
                "Invalid payment method. Allowed methods are BANK_TRANSFER or ACH_CREDIT")
        private final String offline_payment_method;
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AddressBase {
        @NotBlank
        String zipcode;
        @Size(min = 2, max = 2)
        @NotBlank
        String country;
    }

    @Getter
    @EqualsAndHashCode(callSuper = true)
    @AllArgsConstructor
    @ToString
    public static final class Address extends AddressBase {
        @NotBlank
        private final String line1;
        /**
         * The only address line without a constraint, so it may be omitted.
         */
        private final String line2;
        @NotBlank
        private final String city;
        @NotBlank
        private final String state;
    }

    @Getter
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static final class PaymentTerms {
        /**
         * Only null is rejected; no range is checked here, so 0 or negative values reach the
         * service.
         */
        @JsonProperty("netTermDays")
        @NotNull(message = "netTermDays is required and cannot be null")
        private final Integer net_term_days;
    }
}
