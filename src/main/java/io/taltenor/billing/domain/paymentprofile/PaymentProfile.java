/*
 * Payment profile data exposed as JSON. The Java fields keep snake_case names, and @JsonProperty
 * renames most of them to camelCase in the output. The profile nests a billing address, a payment
 * method and a card, and null fields are dropped at every level. Besides the all-args constructor
 * used by the builder, a shorter constructor omits the three billing schedule fields and sets them
 * to null.
 */
package io.taltenor.billing.domain.paymentprofile;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 *   A payment profile: the Chargebee customer (or the NetSuite customer and billing account) that pays for a billing account.
 */
@Value
@Builder(toBuilder = true)
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PaymentProfile {

    @JsonProperty("paymentProfileId")
    String id;

    @JsonProperty("billingAccountId")
    String cf_billing_account_id;

    @JsonProperty("firstName")
    String first_name;

    @JsonProperty("lastName")
    String last_name;

    String email;

    String phone;

    String company;

    @JsonProperty("billingAddress")
    BillingAddress billing_address;

    @JsonProperty("paymentMethod")
    PaymentMethod payment_method;

    Card card;

    @JsonProperty("billingDate")
    Integer billing_date;

    @JsonProperty("netTermDays")
    Integer net_term_days;

    @JsonProperty("offlinePaymentMethod")
    String offline_payment_method;

    @JsonProperty("preferredCurrencyCode")
    String preferred_currency_code;

    @JsonProperty("primaryPaymentSourceId")
    String primary_payment_source_id;

    @JsonProperty("autoCollection")
    String auto_collection;

    @JsonProperty("autoCloseInvoices")
    Boolean auto_close_invoices;

    String taxability;

    @JsonProperty("siteUrl")
    String site_url;

    @JsonProperty("siteName")
    String site_name;

    /**
     * created_at and updated_at stay plain strings and are not parsed into times.
     */
    @JsonProperty("createdAt")
    String created_at;

    @JsonProperty("updatedAt")
    String updated_at;

    /**
     * deleted is a primitive, so it is false when not given and is always written, because
     * NON_NULL never drops a primitive.
     */
    boolean deleted;

    String billingStartDate;

    String billingFrequency;

    String billingSchedule;

    // A Chargebee customer has no NetSuite billing account: no billing start date, frequency or schedule
    public PaymentProfile(String id, String cf_billing_account_id, String first_name, String last_name, String email, String phone,
                          String company, BillingAddress billing_address, PaymentMethod payment_method, Card card, Integer billing_date,
                          Integer net_term_days, String offline_payment_method, String preferred_currency_code,
                          String primary_payment_source_id, String auto_collection, Boolean auto_close_invoices, String taxability,
                          String site_url, String site_name, String created_at, String updated_at, boolean deleted) {
        // Passes every argument through in declaration order. The three trailing nulls fill
        // billingStartDate, billingFrequency and billingSchedule, which NON_NULL then leaves out
        // of the JSON.
        this(id, cf_billing_account_id, first_name, last_name, email, phone, company, billing_address, payment_method, card, billing_date,
                net_term_days, offline_payment_method, preferred_currency_code, primary_payment_source_id, auto_collection,
                auto_close_invoices, taxability, site_url, site_name, created_at, updated_at, deleted, null, null, null);
    }

    /**
     * Postal address made of optional strings; if every part is null, it serializes as an empty
     * object.
     */
    @Value
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class BillingAddress {
        String line1;
        String line2;
        String city;
        String state;
        String zip;
        String country;
    }

    /**
     * reference_id and gateway_account_id are renamed to camelCase in JSON, while the other fields
     * keep their names.
     */
    @Value
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PaymentMethod {
        String type;
        @JsonProperty("referenceId")
        String reference_id;
        String gateway;
        @JsonProperty("gatewayAccountId")
        String gateway_account_id;
        String status;
    }

    /**
     * Card details as exposed: the card is shown by last4 and masked_number, there is no field for
     * a full number, and expiry month and year are integers.
     */
    @Value
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Card {
        String status;
        String last4;
        @JsonProperty("maskedNumber")
        String masked_number;
        @JsonProperty("cardType")
        String card_type;
        @JsonProperty("expiryMonth")
        Integer expiry_month;
        @JsonProperty("expiryYear")
        Integer expiry_year;
        String gateway;
        @JsonProperty("gatewayAccountId")
        String gateway_account_id;
        @JsonProperty("paymentSourceId")
        String payment_source_id;
        @JsonProperty("createdAt")
        String created_at;
        @JsonProperty("updatedAt")
        String updated_at;
    }
}
