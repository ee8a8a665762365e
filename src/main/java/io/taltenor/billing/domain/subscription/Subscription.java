/*
 * Immutable Lombok value object holding one subscription's identifiers, billing terms, lifecycle
 * timestamps (kept as strings) and item map. It is serialized by Jackson with camelCase property
 * names, and null fields are left out of the JSON. Its natural ordering parses the created_at
 * strings, so sorting a collection puts the most recently created subscriptions first.
 */
package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import lombok.Value;

@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(
    { "id", "plan_id", "customer_id", "cf_billing_account_id", "sap_account_id", "po_number", "status", "package_cost", "currency_code",
        "billing_frequency", "remaining_billing_cycles", "trial_start", "trial_end", "current_term_start", "current_term_end", "next_billing_at",
        "subscription_items", "invoiceNotes", "created_at", "started_at", "activated_at", "cancelled_at", "updated_at", "deleted" })
public class Subscription  implements Comparable<Subscription>{

	// SimpleDateFormat keeps mutable parse state and is not thread-safe, so each thread gets its
	// own instance; the pattern expects values shaped like "yyyy-MM-dd HH:mm:ss.S".
	private static final ThreadLocal<SimpleDateFormat> dateFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"));
	
	// The argument's date is compared against this one's, which reverses the usual order: a
	// subscription created later sorts before one created earlier.
	@Override
	 public int compareTo(Subscription subscription) {
	        try {
				return dateFormatter.get().parse(subscription.getCreated_at()).compareTo(dateFormatter.get().parse(created_at));
			} catch (ParseException e) {
				// compareTo cannot declare a checked exception, so an unparsable created_at on
				// either side aborts the whole sort with an unchecked exception.
				throw new IllegalStateException("Invalid created at date");
			}
	    }
	
	@JsonProperty(value = "subscriptionId")
	String id;

	@JsonProperty(value = "planId")
	String plan_id;

	// The customer id leaves the JSON under the name paymentProfileId, so consumers of this JSON
	// see that name rather than customer_id.
	@JsonProperty(value = "paymentProfileId")
	String customer_id;

	@JsonProperty(value = "billingAccountId")
	String cf_billing_account_id;

	@JsonProperty(value = "sapAccountId")
	String sap_account_id;

	@JsonProperty(value = "purchaseOrderNumber")
	String po_number;
	
	@JsonProperty(value = "invoiceNotes")
	String invoice_notes;
	
	// Without @JsonProperty, the name comes from the Lombok getter, which gives "status".
	String status;
	
	@JsonProperty(value = "packageCost")
	Integer package_cost;
	
	@JsonProperty(value = "currencyCode")
	String currency_code;
	
	@JsonProperty(value = "billingFrequency")
	String billing_frequency;
	
	@JsonProperty(value = "remainingBillingCycles")
	String remaining_billing_cycles;
	
	@JsonProperty(value = "trialStart")
	String trial_start;
	@JsonProperty(value = "trialEnd")
	String trial_end;
	
	@JsonProperty(value = "currentTermStart")
	String current_term_start;
	@JsonProperty(value = "currentTermEnd")
	String current_term_end;
	
	@JsonProperty(value = "nextBillingAt")
	String next_billing_at;
	
	@JsonProperty(value = "subscriptionItems")
	Map<String,String> subscription_items;

	@JsonProperty(value = "createdAt")
	String created_at;
	
	@JsonProperty(value = "startedAt")
	String started_at;
	
	@JsonProperty(value = "activatedAt")
	String activated_at;
	
	@JsonProperty(value = "cancelledAt")
	String cancelled_at;
	
	@JsonProperty(value = "updatedAt")
	String updated_at;

	@JsonProperty(value = "pausedAt")
	String pause_date;
	
	// This is a Boolean rather than boolean so that an unknown value stays null and is omitted
	// from the JSON.
	Boolean deleted;

}
