/*
 * Wraps the Chargebee Java client for customer records. It builds create, update, billing-info,
 * auto-collection, lookup, search and delete requests from controller payloads or plain values,
 * and sends them through the client's global configuration, which init sets after construction.
 * Most methods log any failure and return an empty Optional, so callers see absence rather than an
 * exception; only the signup-profile create lets InvalidRequestException through. Both create
 * paths turn off automatic collection and store site name, site URL and billing account id as
 * custom fields, with the URL built from the active Spring profile.
 */
package io.taltenor.billing.chargebee;

import com.chargebee.ListResult;
import com.chargebee.Result;
import com.chargebee.exceptions.InvalidRequestException;
import com.chargebee.models.Customer;
import com.chargebee.models.enums.AutoCollection;
import com.chargebee.models.enums.OfflinePaymentMethod;

import io.taltenor.billing.controller.PaymentProfileController;

import jakarta.annotation.PostConstruct;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class ChargebeeCustomerService {
    private final String apiKey;
    private final String environment;
    /**
     * The Spring environment, read only by getCustomerSiteUrl to choose the profile that goes into
     * the site URL.
     */
    private final Environment mopEnvironment;

    @Autowired
    public ChargebeeCustomerService(@Value("${io.taltenor.billing.chargebee.apikey:YOUR_CHARGEBEE_API_KEY}")
                                                String apiKey,
                                    @Value("${io.taltenor.billing.chargebee.environment:your-chargebee-site}")
                                                String environment,
                                    Environment mopEnvironment){
        this.apiKey = apiKey;
        this.environment = environment;
        this.mopEnvironment = mopEnvironment;
    }
    
    /**
     * Runs after injection and sets the client's static, process-wide configuration, which every
     * request in this class relies on. The invoice and payment services make the same call from
     * the same properties, so whichever runs last leaves identical settings.
     */
    @PostConstruct
    public void init(){
        com.chargebee.Environment.configure(environment,apiKey);
    }
    
    /**
     * Creates a customer from the signup payload with auto collection off. Site name, URL and
     * billing account id are sent only when non-null, but getSite itself must not be null because
     * this code runs outside the try. An InvalidRequestException is rethrown to the caller; any
     * other request failure is logged and yields an empty Optional.
     */
    public Optional<Customer> createCustomer(PaymentProfileController.CreateSignupPaymentProfile createSignupPaymentProfile) throws Exception{
        Customer.CreateRequest createCustomerRequest = Customer.create();
        createCustomerRequest.firstName(createSignupPaymentProfile.getFirst_name());
        createCustomerRequest.lastName(createSignupPaymentProfile.getLast_name());
        createCustomerRequest.email(createSignupPaymentProfile.getEmail());
        createCustomerRequest.autoCollection(AutoCollection.OFF);
        // hasText rejects null, empty and whitespace-only values, so a country of "us" is sent as
        // "US" while "  " is not sent at all; the zip check below works the same way.
        if(createSignupPaymentProfile.getLocation() !=null
                && StringUtils.hasText(createSignupPaymentProfile.getLocation().getCountry()))
            createCustomerRequest.billingAddressCountry(createSignupPaymentProfile.getLocation().getCountry().toUpperCase());

        if(createSignupPaymentProfile.getLocation() !=null
                && StringUtils.hasText(createSignupPaymentProfile.getLocation().getZipcode()))
            createCustomerRequest.billingAddressZip(createSignupPaymentProfile.getLocation().getZipcode());

        if(createSignupPaymentProfile.getSite().getName() != null)
            createCustomerRequest.param("cf_site_name",createSignupPaymentProfile.getSite().getName());
        if(createSignupPaymentProfile.getSite().getLabel() != null)
            createCustomerRequest.param("cf_site_url",getCustomerSiteUrl(createSignupPaymentProfile.getSite().getLabel()));
        if(createSignupPaymentProfile.getSite().getBilling_account_id() != null)
            createCustomerRequest.param("cf_billing_account_id",createSignupPaymentProfile.getSite().getBilling_account_id().toString());

        Result customerResult = null;
        try{
            customerResult = createCustomerRequest.request();
        }catch (Exception e){
            // Only invalid-request errors reach the caller, so a bad payload can be reported.
            // Network and other API failures are logged and fall through with customerResult still
            // null.
            if(e instanceof InvalidRequestException) throw e;
            log.error("Exception thrown attempting to create customer in Chargebee",e);
        }

        if(customerResult != null && customerResult.customer() != null){
            return Optional.of(customerResult.customer());
        }else {
            log.error("Could not create customer for request : {}",createSignupPaymentProfile);
            return Optional.empty();
        }
    }
    
    /**
     * Creates a customer from the full payment-profile payload, copying names and company into
     * both the customer and its billing address, with auto collection off. Unlike the signup
     * overload, every step sits inside the try. A missing nested object, an unknown offline
     * payment method name or any API error is therefore logged and ends in an empty Optional
     * rather than an exception.
     */
    public Optional<Customer> createCustomer(PaymentProfileController.CreatePaymentProfile createPaymentProfile){
        Result customerResult = null;
        try {
            // A null or empty offline payment method maps to NO_PREFERENCE; otherwise the text
            // must match an OfflinePaymentMethod constant name exactly, or valueOf throws. The
            // country is upper-cased only when non-null. Site name, URL and billing account id are
            // always sent here.
            customerResult = Customer.create()
                    .firstName(createPaymentProfile.getFirst_name()).lastName(createPaymentProfile.getLast_name())
                    .email(createPaymentProfile.getEmail()).company(createPaymentProfile.getCompany())
                    .phone(createPaymentProfile.getPhone())
                    .billingAddressFirstName(createPaymentProfile.getFirst_name())
                    .billingAddressLastName(createPaymentProfile.getLast_name())
                    .billingAddressCompany(createPaymentProfile.getCompany())
                    .billingAddressLine1(createPaymentProfile.getBilling_address().getLine1())
                    .billingAddressLine2(createPaymentProfile.getBilling_address().getLine2())
                    .billingAddressCity(createPaymentProfile.getBilling_address().getCity())
                    .billingAddressState(createPaymentProfile.getBilling_address().getState())
                    .billingAddressZip(createPaymentProfile.getBilling_address().getZipcode())
                    .billingAddressCountry(createPaymentProfile.getBilling_address().getCountry() != null ? createPaymentProfile.getBilling_address().getCountry().toUpperCase() : createPaymentProfile.getBilling_address().getCountry())
                    .autoCollection(AutoCollection.OFF)
                    .offlinePaymentMethod(com.amazonaws.util.StringUtils.isNullOrEmpty(createPaymentProfile.getPayment_method().getOffline_payment_method()) ? OfflinePaymentMethod.NO_PREFERENCE : OfflinePaymentMethod.valueOf(createPaymentProfile.getPayment_method().getOffline_payment_method()))
                    .param("cf_site_name", createPaymentProfile.getSite().getName())
                    .param("cf_site_url", getCustomerSiteUrl(createPaymentProfile.getSite().getLabel()))
                    .param("cf_billing_account_id", createPaymentProfile.getSite().getBilling_account_id().toString())
                    .request();
        }catch (Exception e){
            log.error("Error creating customer in Chargebee",e);
        }

        if(customerResult != null && customerResult.customer() != null){
            return Optional.of(customerResult.customer());
        }else {
            log.error("Could not create customer for request : {}",createPaymentProfile);
            return Optional.empty();
        }
    }
    
    /**
     * Overwrites name, email, company and phone with the given values and sets the offline payment
     * method. A null method maps to NO_PREFERENCE, and any other text goes through valueOf.
     * Errors, including an unknown method name, are logged and give an empty Optional.
     */
    public Optional<Customer> updateCustomerAccountInfo(String customerId,String firstName,String lastName,
                                                        String email,String company,String phone,String offlinePaymentMode){

        Result customerUpdateResult = null;
        try{
            customerUpdateResult = Customer.update(customerId)
                    .firstName(firstName)
                    .lastName(lastName)
                    .email(email)
                    .company(company)
                    .phone(phone)
                    .offlinePaymentMethod(offlinePaymentMode == null? OfflinePaymentMethod.NO_PREFERENCE : OfflinePaymentMethod.valueOf(offlinePaymentMode))
                    .request();
        }catch (Exception e){
            log.error("Error updating customer account info in Chargebee",e);
        }

        return customerUpdateResult == null ? Optional.empty() : Optional.of(customerUpdateResult.customer());
    }
    
    /**
     * Fetches one customer by id; any exception from the request is logged and returns empty.
     */
    public Optional<Customer> getCustomer(String customerId){
        Result customerResult = null;
        try{
            customerResult = Customer.retrieve(customerId).request();
        }catch (Exception e){
            log.error("Error retrieving customer details from id : {} from Chargebee",customerId,e);
        }

        return customerResult == null ? Optional.empty() : Optional.of(customerResult.customer());
    }
    
    /**
     * Searches for customers whose first name, last name, email and cf_billing_account_id custom
     * field all match exactly. A null billingAccountId throws inside the try, so it is logged as a
     * retrieval error and returns empty.
     */
    public Optional<Customer> findCustomer(String firstName,String lastName,String email,UUID billingAccountId){
        ListResult customerList;
        try{
            customerList = Customer.list()
                    .firstName().is(firstName)
                    .lastName().is(lastName)
                    .email().is(email)
                    .stringFilterParam("cf_billing_account_id").is(billingAccountId.toString())
                    .request();
        }catch (Exception e){
            log.error("Error retrieving customer details from Chargebee",e);
            return Optional.empty();
        }

        // Several customers can match; only the first one in the order Chargebee returns them is
        // used.
        Optional<ListResult.Entry> customerEntry = customerList.stream().findFirst();

        if(customerEntry.isEmpty()){
            log.error("Could not find customer with first_name : {}, last_name : {}, email : {} and billing account id : {}",firstName,lastName,email,billingAccountId);
            return Optional.empty();
        }else{
            return Optional.of(customerEntry.get().customer());
        }
    }
    
    /**
     * Replaces the customer's address lines, city, state, zip and country, upper-casing a non-null
     * country. billingAddress is dereferenced inside the try, so a null address is logged and
     * returns empty.
     */
    public Optional<Customer> updateCustomerBillingInfo(String customerId,
                                                        PaymentProfileController.Address billingAddress){
        Result customerResult = null;
        try {
            customerResult = Customer.updateBillingInfo(customerId)
                    .billingAddressLine1(billingAddress.getLine1())
                    .billingAddressLine2(billingAddress.getLine2())
                    .billingAddressCity(billingAddress.getCity())
                    .billingAddressState(billingAddress.getState())
                    .billingAddressZip(billingAddress.getZipcode())
                    .billingAddressCountry(billingAddress.getCountry() != null ? billingAddress.getCountry().toUpperCase() : billingAddress.getCountry())
                    .request();
        } catch (Exception e) {
            log.error("Error updating customer billing info in Chargebee",e);
        }

        return customerResult == null ? Optional.empty() : Optional.of(customerResult.customer());
    }

    public Optional<Customer> deleteCustomer(String customerId){
        Result deleteCustomerResult = null;
        try{
            deleteCustomerResult = Customer.delete(customerId).request();
        }catch (Exception e){
            log.error("Could not delete customer with id : {}",customerId,e);
        }

        return deleteCustomerResult == null ? Optional.empty() : Optional.of(deleteCustomerResult.customer());
    }

    /**
     * Switches automatic collection for one customer and returns the updated record, or empty on a
     * request failure.
     */
    public Optional<Customer> updateCustomerAutoCollection(String customerId,AutoCollection autoCollection) {
        Result updateCustomerResult = null;
        try{
            updateCustomerResult = Customer.update(customerId).autoCollection(autoCollection).request();
        }catch (Exception e){
            log.error("Could not update auto collection settings to : {} for customer id : {}",autoCollection.name(),customerId,e);
        }

        return updateCustomerResult == null ? Optional.empty() : Optional.of(updateCustomerResult.customer());
    }

    private String getCustomerSiteUrl(String customerSiteLabel){
        String profile = mopEnvironment.getActiveProfiles().length > 0 ? mopEnvironment.getActiveProfiles()[0] : mopEnvironment.getDefaultProfiles()[0];
        // Only the exact, case-sensitive name production drops the profile prefix; any other
        // profile is followed by a hyphen.
        if(profile.equals("production"))
            profile = "";
        else profile = profile+"-";
            
        return "https://"+customerSiteLabel+"."+profile+"sites.example";
    }
}
