/*
 * Maps payment-profile operations onto Chargebee customers, cards and payment sources through
 * three injected Chargebee services, then converts each resulting Customer into a PaymentProfile.
 * The update methods make their calls in a fixed order: account fields first, then card handling
 * chosen by the card token, then the payment source's name and address, and last the billing date.
 * The customer returned by that final billing-date call is the one that gets converted. When a
 * later step fails, the create methods delete the customer they just made before throwing. An
 * empty Optional from a provider call usually becomes an IllegalStateException with one shared
 * message, and a provider exception is usually rethrown as an IllegalArgumentException carrying
 * only its message.
 */
package io.taltenor.billing.domain.paymentprofile;

import com.chargebee.models.Card;
import com.chargebee.models.Customer;
import com.chargebee.models.enums.AutoCollection;
import com.chargebee.org.json.JSONException;

import io.taltenor.billing.chargebee.ChargebeeCustomerService;
import io.taltenor.billing.chargebee.ChargebeePaymentService;
import io.taltenor.billing.chargebee.ChargebeeSubscriptionService;
import io.taltenor.billing.controller.PaymentProfileController;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Payment profile/customer service responsible for payment source
 * and credit card changes
 */
@Slf4j
@Service
public class PaymentProfileService {

    /**
     * Shared message for every IllegalStateException this class throws when a provider call
     * returns an empty Optional.
     */
    public static final String PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE =
            "Provider system responded with invalid payment profile state";

    /**
     * The customer service does lookup, creation, account, billing info, auto-collection and
     * deletion. The payment service does payment sources, cards, billing date and payment terms.
     * The subscription service is used only to block deletion.
     */
    private final ChargebeeCustomerService chargebeeCustomerService;
    private final ChargebeePaymentService chargebeePaymentService;
    private final ChargebeeSubscriptionService chargebeeSubscriptionService;

    /**
     * Spring constructor injection; the fields are final, so the three services stay fixed for the
     * bean's lifetime.
     */
    @Autowired
    public PaymentProfileService(
            ChargebeeCustomerService chargebeeCustomerService,
            ChargebeePaymentService chargebeePaymentService,
            ChargebeeSubscriptionService chargebeeSubscriptionService) {
        this.chargebeeCustomerService = chargebeeCustomerService;
        this.chargebeePaymentService = chargebeePaymentService;
        this.chargebeeSubscriptionService = chargebeeSubscriptionService;
    }

    /**
     * An absent customer gives an empty Optional. A found customer whose profile cannot be built
     * also gives an empty one, because Optional.map treats buildPaymentProfile's null result as
     * absent.
     */
    public Optional<PaymentProfile> getPaymentProfile(String paymentProfileId) {
        Optional<Customer> customer = this.chargebeeCustomerService.getCustomer(paymentProfileId);
        return customer.map(this::buildPaymentProfile);
    }

    /**
     * Matches an existing customer on the create command's first name, last name, email and site
     * billing account id. The result is mapped as in getPaymentProfile.
     */
    public Optional<PaymentProfile> findPaymentProfile(
            final PaymentProfileController.CreatePaymentProfile createPaymentProfileCommand) {
        Optional<Customer> customer = this.chargebeeCustomerService.findCustomer(
                createPaymentProfileCommand.getFirst_name(),
                createPaymentProfileCommand.getLast_name(),
                createPaymentProfileCommand.getEmail(),
                createPaymentProfileCommand.getSite().getBilling_account_id());
        return customer.map(this::buildPaymentProfile);
    }


    /**
     * Full account update that also sends company and phone. The offline payment method is read
     * through getPayment_method(), so the command needs a payment method.
     */
    private Optional<Customer> updateCustomerAccount(String customerId,
            final PaymentProfileController.PaymentProfile updatePaymentProfileCommand) {
        return this.chargebeeCustomerService.updateCustomerAccountInfo(customerId,
                updatePaymentProfileCommand.getFirst_name(),
                updatePaymentProfileCommand.getLast_name(),
                updatePaymentProfileCommand.getEmail(),
                updatePaymentProfileCommand.getCompany(),
                updatePaymentProfileCommand.getPhone(),
                updatePaymentProfileCommand.getPayment_method().getOffline_payment_method());
    }

    /**
     * An empty provider result throws instead of returning empty. An empty Optional from this
     * method therefore means only that the profile could not be built.
     */
    public Optional<PaymentProfile> updateCustomerAutoCollection(
            final String customerId, final AutoCollection autoCollection) {
        Optional<Customer> updatedCustomer = this.chargebeeCustomerService.updateCustomerAutoCollection(
                customerId, autoCollection);
        if (updatedCustomer.isEmpty()) {
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }
        return Optional.ofNullable(buildPaymentProfile(updatedCustomer.get()));
    }

    public Optional<PaymentProfile> updatePaymentProfileBaseInfo(
            final String customerId,
            final PaymentProfileController.PaymentProfileBase updatePaymentProfileBaseCommand,
            final Integer calendarBillingDate) {
        // Company and phone go as null here, unlike in updateCustomerAccount. Later steps read
        // primaryPaymentSourceId from the customer this call returns.
        Optional<Customer> updatedCustomer = this.chargebeeCustomerService.updateCustomerAccountInfo(customerId,
                updatePaymentProfileBaseCommand.getFirst_name(),
                updatePaymentProfileBaseCommand.getLast_name(),
                updatePaymentProfileBaseCommand.getEmail(),
                null,
                null,
                updatePaymentProfileBaseCommand.getPayment_method().getOffline_payment_method());
        if (updatedCustomer.isEmpty()) {
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }

        // The card token picks one of three paths. Null deletes the current primary payment source
        // and sets auto-collection OFF. "RETAIN_CARD" leaves the card alone. Any other value, e.g.
        // "tok_123", goes to updateCustomerCardPaymentSource. With a null token and no primary
        // source, nothing happens on this path.
        if (updatePaymentProfileBaseCommand.getPayment_method().getCard_token() == null) {
            if (updatedCustomer.get().primaryPaymentSourceId() != null) {
                this.chargebeePaymentService.deletePaymentSource(
                        updatedCustomer.get().primaryPaymentSourceId());
                // If the auto-collection update comes back empty, orElse keeps the customer from
                // the account update, so updatedCustomer stays present for the get() calls below.
                updatedCustomer = Optional.of(this.chargebeeCustomerService.updateCustomerAutoCollection(
                        updatedCustomer.get().id(), AutoCollection.OFF).orElse(updatedCustomer.get()));
            }
        } else if (!"RETAIN_CARD".equals(updatePaymentProfileBaseCommand.getPayment_method().getCard_token())) {
            try {
                // Any exception from the provider, checked or unchecked, becomes an
                // IllegalArgumentException with only its message; the cause is not attached.
                updatedCustomer = this.chargebeePaymentService.updateCustomerCardPaymentSource(
                        customerId, updatePaymentProfileBaseCommand.getPayment_method().getCard_token(), true);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            if (updatedCustomer.isEmpty()) {
                throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
            }
        }

        // updatedCustomer is present on every path that reaches here, since each branch above
        // either throws on empty or puts in a non-empty value. If a primary source remains, it is
        // updated with the command's names and the address already stored on the customer.
        if (updatedCustomer.get().primaryPaymentSourceId() != null) {
            PaymentProfileController.Address address = null;
            PaymentProfileController.AddressBase location = null;
            // With no stored billing address, both address and location stay null and are passed
            // on as null.
            if (updatedCustomer.get().billingAddress() != null) {
                // The stored address is split in two: street lines, city and state go into
                // Address, while zip and country go into AddressBase.
                address = new PaymentProfileController.Address(
                        updatedCustomer.get().billingAddress().line1(),
                        updatedCustomer.get().billingAddress().line2(),
                        updatedCustomer.get().billingAddress().city(),
                        updatedCustomer.get().billingAddress().state());
                location = new PaymentProfileController.AddressBase(
                        updatedCustomer.get().billingAddress().zip(),
                        updatedCustomer.get().billingAddress().country());
            }
            this.chargebeePaymentService.updatePaymentSource(
                    updatedCustomer.get().primaryPaymentSourceId(),
                    customerId,
                    updatePaymentProfileBaseCommand.getFirst_name(),
                    updatePaymentProfileBaseCommand.getLast_name(),
                    address,
                    location);
        }

        // Only the customer returned by this final call is converted into the result.
        // calendarBillingDate is passed through unchanged, null included.
        updatedCustomer = this.chargebeePaymentService.updateBillingDate(
                customerId, calendarBillingDate);
        if (updatedCustomer.isEmpty()) {
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }

        return Optional.ofNullable(buildPaymentProfile(updatedCustomer.get()));
    }

    /**
     * An unknown id throws IllegalArgumentException. If the customer has a primary payment source,
     * it is deleted and auto-collection is turned OFF.
     */
    public Optional<PaymentProfile> updatePaymentProfileRemoveCard(String customerId) {
        Optional<Customer> customer = this.chargebeeCustomerService.getCustomer(customerId);
        if (customer.isEmpty()) {
            throw new IllegalArgumentException(String.format("Customer not found for id : %s", customerId));
        }

        if (customer.get().primaryPaymentSourceId() != null) {
            this.chargebeePaymentService.deletePaymentSource(
                    customer.get().primaryPaymentSourceId());
            this.chargebeeCustomerService.updateCustomerAutoCollection(
                    customer.get().id(), AutoCollection.OFF);
            log.info("Credit card removed successfully from the customer profile : {}", customerId);
        }
        return Optional.ofNullable(buildPaymentProfile(customer.get()));
    }

    /**
     * A null cardToken skips the provider call and converts the fetched customer. An empty result
     * from the card update gives an empty Optional here, not an exception as in the other update
     * methods.
     */
    public Optional<PaymentProfile> updatePaymentProfileAddCard(String customerId, String cardToken) {
        Optional<Customer> customer = this.chargebeeCustomerService.getCustomer(customerId);
        if (customer.isEmpty()) {
            throw new IllegalArgumentException(String.format("Customer not found for id : %s", customerId));
        }

        try {
            if (cardToken != null) {
                customer = this.chargebeePaymentService.updateCustomerCardPaymentSource(
                        customerId, cardToken, true);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        return customer.map(this::buildPaymentProfile);
    }

    /**
     * Same token handling as updatePaymentProfileBaseInfo. It also sends company and phone, passes
     * the command's own billing address with a null location to the payment source, and writes
     * that address to the customer.
     */
    public Optional<PaymentProfile> updatePaymentProfile(
            String customerId,
            PaymentProfileController.PaymentProfile updatePaymentProfileCommand,
            final Integer calendarBillingDate) {
        Optional<Customer> updatedCustomer = this.updateCustomerAccount(customerId,
                updatePaymentProfileCommand);
        if (updatedCustomer.isEmpty()) {
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }

        if (updatePaymentProfileCommand.getPayment_method().getCard_token() == null) {
            if (updatedCustomer.get().primaryPaymentSourceId() != null) {
                this.chargebeePaymentService.deletePaymentSource(
                        updatedCustomer.get().primaryPaymentSourceId());
                updatedCustomer = Optional.of(this.chargebeeCustomerService.updateCustomerAutoCollection(
                        updatedCustomer.get().id(), AutoCollection.OFF).orElse(updatedCustomer.get()));
            }
        } else if (!"RETAIN_CARD".equals(updatePaymentProfileCommand.getPayment_method().getCard_token())) {
            try {
                updatedCustomer = this.chargebeePaymentService.updateCustomerCardPaymentSource(
                        customerId, updatePaymentProfileCommand.getPayment_method().getCard_token(), true);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            if (updatedCustomer.isEmpty()) {
                throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
            }
        }

        if (updatedCustomer.get().primaryPaymentSourceId() != null) {
            this.chargebeePaymentService.updatePaymentSource(
                    updatedCustomer.get().primaryPaymentSourceId(), customerId,
                    updatePaymentProfileCommand.getFirst_name(),
                    updatePaymentProfileCommand.getLast_name(),
                    updatePaymentProfileCommand.getBilling_address(),
                    null);
        }
        // The return value is ignored; the billing-date call below supplies the customer that is
        // returned.
        this.chargebeeCustomerService.updateCustomerBillingInfo(customerId,
                updatePaymentProfileCommand.getBilling_address());
        updatedCustomer = this.chargebeePaymentService.updateBillingDate(customerId, calendarBillingDate);
        if (updatedCustomer.isEmpty()) {
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }
        return Optional.ofNullable(buildPaymentProfile(updatedCustomer.get()));
    }

    /**
     * Signup creation, where a failed card step aborts only for certain token errors; otherwise
     * the profile is still returned.
     */
    public Optional<PaymentProfile> createPaymentProfile(
            final PaymentProfileController.CreateSignupPaymentProfile createSignupPaymentProfile) {
        Optional<Customer> customer;
        // An exception from createCustomer becomes an IllegalArgumentException, and an empty
        // result becomes an IllegalStateException.
        try {
            customer = this.chargebeeCustomerService.createCustomer(createSignupPaymentProfile);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        if (customer.isEmpty()) {
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }

        // Snapshot of the newly created customer. The card calls below overwrite customer, and the
        // final orElse falls back to this snapshot if they leave it empty.
        Customer tempCustomer = customer.get();

        if (createSignupPaymentProfile.getPayment_method().getCard_token() != null) {
            try {
                customer = this.chargebeePaymentService.updateCustomerCardPaymentSource(customer.get().id(),
                        createSignupPaymentProfile.getPayment_method().getCard_token(), true);
                if (customer.isPresent()) {
                    // Uses the primary source of the customer returned by the card update, and
                    // sends a null address with the command's location.
                    customer = this.chargebeePaymentService.updatePaymentSource(customer.get().primaryPaymentSourceId(),
                            customer.get().id(),
                            createSignupPaymentProfile.getFirst_name(),
                            createSignupPaymentProfile.getLast_name(),
                            null,
                            createSignupPaymentProfile.getLocation());
                }
            } catch (Exception e) {
                // When caught, customer holds the created customer if the card update threw, or
                // the card-updated one if updatePaymentSource threw.
                log.warn("Failed to create payment source for customer : {}", tempCustomer.id(), e);
                // Only three messages abort: token consumed, token expired, or a missing token
                // resource naming this exact token. Then the profile goes through
                // deletePaymentProfile, which leaves customers with subscriptions in place, and an
                // IllegalArgumentException is thrown. Any other exception is only logged, and
                // signup goes on.
                if (e.getMessage().contains("Token is consumed")
                        || e.getMessage().contains("Token is expired")
                        || e.getMessage().contains("token resource with identifier " +
                            createSignupPaymentProfile.getPayment_method().getCard_token() + " does not exist")) {
                    customer.ifPresent(value -> this.deletePaymentProfile(value.id()));
                    throw new IllegalArgumentException(String.format(
                            "Failed to create payment profile : %s", e.getMessage()));
                }
            }
        }
        // Example: the card update succeeds but updatePaymentSource returns empty, so orElse
        // converts tempCustomer, the snapshot taken before the card was added.
        return Optional.ofNullable(buildPaymentProfile(customer.orElse(tempCustomer)));
    }

    /**
     * Creation with a billing date. Each failure after the customer exists calls
     * chargebeeCustomerService.deleteCustomer directly, so the subscription check in
     * deletePaymentProfile is skipped, and then throws.
     */
    public Optional<PaymentProfile> createPaymentProfile(
            final PaymentProfileController.CreatePaymentProfile createPaymentProfileCommand,
            final Integer calendarBillingDate) {
        // Unlike the signup overload, exceptions from createCustomer are not caught here and
        // propagate unchanged.
        Optional<Customer> customer = this.chargebeeCustomerService.createCustomer(
                createPaymentProfileCommand);
        if (customer.isEmpty()) {
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }

        Customer tempCustomer = customer.get();
        // Without a card token, the card and payment-source steps are skipped and only the billing
        // date is set.
        if (createPaymentProfileCommand.getPayment_method().getCard_token() != null) {
            try {
                customer = this.chargebeePaymentService.updateCustomerCardPaymentSource(
                        customer.get().id(), createPaymentProfileCommand.getPayment_method().getCard_token(), true);
            } catch (Exception e) {
                log.error("Failed to create payment source for customer; deleting customer : {}",
                        tempCustomer.id(), e);
                this.chargebeeCustomerService.deleteCustomer(tempCustomer.id());
                throw new IllegalArgumentException(e.getMessage());
            }
            if (customer.isEmpty()) {
                log.error("Failed to create payment source for customer; deleting customer : {}", tempCustomer.id());
                this.chargebeeCustomerService.deleteCustomer(tempCustomer.id());
                throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
            }

            // Sends the command's billing address with a null location, the reverse of the signup
            // overload, which sends a null address with the location.
            customer = this.chargebeePaymentService.updatePaymentSource(
                    customer.get().primaryPaymentSourceId(),
                    customer.get().id(),
                    createPaymentProfileCommand.getFirst_name(),
                    createPaymentProfileCommand.getLast_name(),
                    createPaymentProfileCommand.getBilling_address(),
                    null);
            if (customer.isEmpty()) {
                log.error("Failed to update payment source for customer; deleting customer : {}",
                        tempCustomer.id());
                this.chargebeeCustomerService.deleteCustomer(tempCustomer.id());
                throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
            }
        }

        // customer is present here on both paths; an empty result from the billing-date update
        // also deletes the new customer before throwing.
        customer = this.chargebeePaymentService.updateBillingDate(customer.get().id(), calendarBillingDate);
        if (customer.isEmpty()) {
            log.error("Failed to update calendar billing for customer; deleting customer : {}",
                    tempCustomer.id());
            this.chargebeeCustomerService.deleteCustomer(tempCustomer.id());
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }
        return Optional.ofNullable(buildPaymentProfile(customer.get()));
    }

    /**
     * Returns empty, without deleting or throwing, while the customer still has subscriptions.
     * Otherwise the profile is built from the customer that the delete call returns, with
     * isDeleted set to true.
     */
    public Optional<PaymentProfile> deletePaymentProfile(final String paymentProfileId) {
        if (this.chargebeeSubscriptionService.hasSubscriptions(paymentProfileId)) {
            return Optional.empty();
        }
        Optional<Customer> customer = this.chargebeeCustomerService.deleteCustomer(paymentProfileId);
        if (customer.isEmpty()) {
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }
        return Optional.ofNullable(buildPaymentProfile(customer.get(), true));
    }

    /**
     * Builds with isDeleted false for every caller except deletePaymentProfile.
     */
    private PaymentProfile buildPaymentProfile(Customer customer) {
        return buildPaymentProfile(customer, false);
    }

    /**
     * Null when the customer has no billing address; otherwise copies the six address fields.
     */
    private PaymentProfile.BillingAddress getBillingAddress(final Customer customer) {
        if (customer.billingAddress() == null) {
            return null;
        }
        return new PaymentProfile.BillingAddress(
                customer.billingAddress().line1(),
                customer.billingAddress().line2(),
                customer.billingAddress().city(),
                customer.billingAddress().state(),
                customer.billingAddress().zip(),
                customer.billingAddress().country());
    }

    /**
     * Null when the customer has no payment method; enum values are exported through name().
     */
    private PaymentProfile.PaymentMethod getPaymentMethod(final Customer customer) {
        if (customer.paymentMethod() == null) {
            return null;
        }
        return new PaymentProfile.PaymentMethod(
                customer.paymentMethod().type().name(),
                customer.paymentMethod().referenceId(),
                customer.paymentMethod().gateway().name(),
                customer.paymentMethod().gatewayAccountId(),
                customer.paymentMethod().status().name());
    }

    /**
     * An exception from the card lookup and an absent card both give null, so a failed card lookup
     * does not stop the profile from being built. Each profile build makes this one extra provider
     * call.
     */
    private PaymentProfile.Card getPaymentCard(final Customer customer) {
        Optional<Card> cardOptional;
        try {
            cardOptional = this.chargebeePaymentService.findCardForCustomer(customer.id());
        } catch (Exception e) {
            return null;
        }
        return cardOptional
                .map(card -> new PaymentProfile.Card(
                        card.status().name(),
                        card.last4(),
                        card.maskedNumber(),
                        card.cardType().name(),
                        card.expiryMonth(),
                        card.expiryYear(),
                        card.gateway().name(),
                        card.gatewayAccountId(),
                        card.paymentSourceId(),
                        card.createdAt().toString(),
                        card.updatedAt() != null ? card.updatedAt().toString() : null))
                .orElse(null);
    }

    /**
     * cf_billing_account_id, cf_site_url and cf_site_name are read from the raw JSON. If one
     * cannot be read as a string, the JSONException is logged and null is returned, which callers'
     * Optional.ofNullable or Optional.map turn into an empty Optional.
     */
    private PaymentProfile buildPaymentProfile(Customer customer, boolean isDeleted) {
        try {
            return new PaymentProfile(
                    customer.id(),
                    customer.jsonObj.getString("cf_billing_account_id"),
                    customer.firstName(),
                    customer.lastName(),
                    customer.email(),
                    customer.phone(),
                    customer.company(),
                    getBillingAddress(customer),
                    getPaymentMethod(customer),
                    getPaymentCard(customer),
                    customer.billingDate(),
                    customer.netTermDays(),
                    customer.offlinePaymentMethod() != null ? customer.offlinePaymentMethod().name() : null,
                    customer.preferredCurrencyCode(),
                    customer.primaryPaymentSourceId(),
                    customer.autoCollection() != null ? customer.autoCollection().name() : null,
                    customer.autoCloseInvoices(),
                    customer.taxability() != null ?customer.taxability().name() : null,
                    customer.jsonObj.getString("cf_site_url"),
                    customer.jsonObj.getString("cf_site_name"),
                    customer.createdAt() != null ? customer.createdAt().toString() : null,
                    customer.updatedAt() != null ? customer.updatedAt().toString() : null,
                    isDeleted
            );
        } catch (JSONException e) {
            log.error("Unable to build payment profile response", e);
            return null;
        }
    }

    /**
     * Sends the command's net-term days to the provider; an empty result throws, and otherwise the
     * updated customer is converted.
     */
    public Optional<PaymentProfile> updatePaymentTerms(
            final String paymentProfileId, PaymentProfileController.PaymentTerms updatePaymentTerms) {
        Optional<Customer> updatedCustomer = this.chargebeePaymentService.updateCustomerPaymentTerms(
                paymentProfileId, updatePaymentTerms.getNet_term_days());
        if (updatedCustomer.isEmpty()) {
            throw new IllegalStateException(PROVIDER_SYSTEM_PAYMENT_PROFILE_INVALID_STATE);
        }
        return Optional.ofNullable(buildPaymentProfile(updatedCustomer.get()));
    }

}
