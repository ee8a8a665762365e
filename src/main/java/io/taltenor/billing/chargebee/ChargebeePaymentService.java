/*
 * Wraps the Chargebee client for payment settings: attaching a tokenized card, editing the card
 * holder name and billing address, deleting payment sources, reading a customer's card, and
 * changing the billing day and net payment terms. init sets the shared global client configuration
 * that all of these calls use. Failures are logged and mapped to an empty Optional, except that
 * card attachment rethrows invalid-request and payment errors.
 */
package io.taltenor.billing.chargebee;

import com.chargebee.Environment;
import com.chargebee.Result;
import com.chargebee.exceptions.InvalidRequestException;
import com.chargebee.exceptions.PaymentException;
import com.chargebee.models.Card;
import com.chargebee.models.Customer;
import com.chargebee.models.PaymentSource;
import com.chargebee.models.enums.AutoCollection;
import com.chargebee.models.enums.BillingDateMode;

import io.taltenor.billing.controller.PaymentProfileController;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.validator.constraints.Range;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ChargebeePaymentService {
    private final String apiKey;
    private final String environment;
    
    @Autowired
    public ChargebeePaymentService(@Value("${io.taltenor.billing.chargebee.apikey:YOUR_CHARGEBEE_API_KEY}")
                                                String apiKey,
                                   @Value("${io.taltenor.billing.chargebee.environment:your-chargebee-site}")
                                                String environment){
        this.apiKey = apiKey;
        this.environment = environment;
    }
    
    /**
     * Configures the static client after injection, using the same properties as the customer and
     * invoice services.
     */
    @PostConstruct
    public void init(){
        Environment.configure(environment,apiKey);
    }
    
    /**
     * Turns automatic collection on for the customer, then adds a payment source from the card
     * token, optionally making it primary. The two requests are sent separately in that order, so
     * if the second fails the customer keeps auto collection on. Invalid-request and payment
     * errors are rethrown after logging so the caller can report a rejected card; other failures
     * give empty.
     */
    public Optional<Customer> updateCustomerCardPaymentSource(String customerId,String cardToken,boolean replacePrimaryPaymentSource) throws Exception{
        Result paymentSourceResult = null;
        try {
            Customer.update(customerId).autoCollection(AutoCollection.ON).request();

            paymentSourceResult = PaymentSource.createUsingToken()
                    .customerId(customerId)
                    .tokenId(cardToken)
                    .replacePrimaryPaymentSource(replacePrimaryPaymentSource)
                    .request();

        }catch (Exception e){
            log.error("Error updating customer card payment source for customer id : {} in Chargebee",customerId,e);
            if(e instanceof InvalidRequestException || e instanceof PaymentException) throw e;
        }

        return paymentSourceResult == null ? Optional.empty() : Optional.of(paymentSourceResult.customer());
    }

    public Optional<Customer> updatePaymentSource(String paymentSourceId,String customerId,
                                                  String firstName, String lastName,
                                                  PaymentProfileController.Address billingAddress,PaymentProfileController.AddressBase location){

        Result updatePaymentSourceResult = null;
        try{
            PaymentSource.UpdateCardRequest updateCardRequest = PaymentSource.updateCard(paymentSourceId)
                    .cardFirstName(firstName)
                    .cardLastName(lastName);

            // Address fields are sent only when a billing address object is given; with neither
            // address nor location, only the card holder name changes.
            if(billingAddress != null){
                updateCardRequest.cardBillingAddr1(billingAddress.getLine1())
                        .cardBillingAddr2(billingAddress.getLine2())
                        .cardBillingCity(billingAddress.getCity())
                        .cardBillingState(billingAddress.getState())
                        .cardBillingZip(billingAddress.getZipcode())
                        .cardBillingCountry(billingAddress.getCountry());
            }

            // Applied after the billing address, so when both are given the location's zip and
            // country replace the ones set above.
            if(location != null) {
                updateCardRequest.cardBillingZip(location.getZipcode())
                        .cardBillingCountry(location.getCountry());
            }

            updatePaymentSourceResult = updateCardRequest.request();

        } catch (Exception e) {
            log.error("Error updating customer payment source for customer id : {} in Chargebee",customerId,e);
        }

        return updatePaymentSourceResult == null ? Optional.empty() : Optional.of(updatePaymentSourceResult.customer());
    }

    /**
     * Sets the customer's billing day of the month, annotated as 1 to 31, and marks the mode
     * MANUALLY_SET. Returns the updated customer, or empty on failure.
     */
    public Optional<Customer> updateBillingDate(String customerId, @Range(min = 1, max = 31) Integer billingDate){
        Result updatedCustomerBillingDate = null;
        try{
            updatedCustomerBillingDate = Customer.changeBillingDate(customerId)
                    .billingDate(billingDate)
                    .billingDateMode(BillingDateMode.MANUALLY_SET)
                    .request();
        }catch (Exception e){
            log.error("Error updating billing date for customer id : {} in Chargebee",customerId,e);
        }

        return updatedCustomerBillingDate == null ? Optional.empty() : Optional.of(updatedCustomerBillingDate.customer());
    }

    /**
     * Deletes one payment source by its own id and returns the owning customer from the response.
     */
    public Optional<Customer> deletePaymentSource(String paymentSourceId){
        Result deletePaymentSourceResult = null;
        try{
            deletePaymentSourceResult = PaymentSource.delete(paymentSourceId).request();
        }catch (Exception e){
            log.error("Error deleting payment source with id : {} in Chargebee",paymentSourceId,e);
        }

        return deletePaymentSourceResult == null ? Optional.empty() : Optional.of(deletePaymentSourceResult.customer());
    }

    /**
     * Looks up the card by the customer id, not a card id, and returns the card record or empty on
     * any failure.
     */
    public Optional<Card> findCardForCustomer(String customerId){
        Result cardResult = null;
        try{
            cardResult = Card.retrieve(customerId).request();
        }catch (Exception e){
            log.error("Could not find card for customer id : {}",customerId,e);
        }

        return cardResult == null ? Optional.empty() : Optional.of(cardResult.card());
    }

    /**
     * Sets the customer's net term days, the number of days allowed to pay an invoice, and returns
     * the updated customer or empty on failure.
     */
    public Optional<Customer> updateCustomerPaymentTerms(String customerId,Integer paymentTermsNetDays){
        Result updateCustomerPaymentTermsNetDays = null;
        try{
            updateCustomerPaymentTermsNetDays = Customer.update(customerId)
                    .netTermDays(paymentTermsNetDays)
                    .request();
        }catch (Exception e){
            log.error("Error updating payment terms NET D for customer id : {} in Chargebee",customerId,e);
        }

        return updateCustomerPaymentTermsNetDays == null ? Optional.empty() : Optional.of(updateCustomerPaymentTermsNetDays.customer());
    }
}
