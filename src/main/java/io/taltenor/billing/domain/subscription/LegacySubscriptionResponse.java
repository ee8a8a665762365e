/*
 * Builds an immutable JSON view of a Subscription. The static from method copies the
 * subscription's fields one by one through the Lombok builder. Jackson then writes each field
 * under the name given in its JsonProperty annotation, leaves out any field that is null, and
 * skips unknown properties when reading JSON back in.
 */
package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Because of NON_NULL, a field whose getter returned null is left out of the JSON, not written as
 * null. With ignoreUnknown, extra incoming properties are dropped without raising an error.
 */
@JsonIgnoreProperties(
        ignoreUnknown = true
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Value
@Builder
public class LegacySubscriptionResponse {
    /**
     * The Java field names keep their snake_case spelling for the builder and getters, while the
     * JSON names come from these annotations, so id is written as subscriptionId.
     */
    @JsonProperty(
            value = "subscriptionId"
    )
    String id;
    @JsonProperty(
            value = "planId"
    )
    String plan_id;
    /**
     * The JSON name differs from the field name here, so clients see paymentProfileId, never
     * customer_id.
     */
    @JsonProperty(
            value = "paymentProfileId"
    )
    String customer_id;
    @JsonProperty(
            value = "billingAccountId"
    )
    String cf_billing_account_id;
    @JsonProperty(
            value = "sapAccountId"
    )
    String sap_account_id;
    @JsonProperty(
            value = "purchaseOrderNumber"
    )
    String po_number;
    @JsonProperty(
            value = "invoiceNotes"
    )
    String invoice_notes;
    /**
     * Without a JsonProperty annotation, status is written under its own field name.
     */
    String status;
    /**
     * As a boxed Integer, the cost can be null, and it is then left out of the JSON.
     */
    @JsonProperty(
            value = "packageCost"
    )
    Integer package_cost;
    @JsonProperty(
            value = "currencyCode"
    )
    String currency_code;
    @JsonProperty(
            value = "billingFrequency"
    )
    String billing_frequency;
    @JsonProperty(
            value = "remainingBillingCycles"
    )
    String remaining_billing_cycles;
    @JsonProperty(
            value = "trialStart"
    )
    String trial_start;
    @JsonProperty(
            value = "trialEnd"
    )
    String trial_end;
    @JsonProperty(
            value = "currentTermStart"
    )
    String current_term_start;
    @JsonProperty(
            value = "currentTermEnd"
    )
    String current_term_end;
    @JsonProperty(
            value = "nextBillingAt"
    )
    String next_billing_at;
    @JsonProperty(value = "subscriptionItems")
    Map<String, String> subscription_items;
    /**
     * The from method never sets this list, so responses built by it leave the field null, and
     * subscriptionEntitlementPlan does not appear in their JSON.
     */
    @JsonProperty(value = "subscriptionEntitlementPlan")
    List<SubscriptionEntitlementPlan> subscriptionPricePlanDtls;
    @JsonProperty(
            value = "createdAt"
    )
    String created_at;
    @JsonProperty(
            value = "startedAt"
    )
    String started_at;
    @JsonProperty(
            value = "activatedAt"
    )
    String activated_at;
    @JsonProperty(
            value = "cancelledAt"
    )
    String cancelled_at;
    @JsonProperty(
            value = "updatedAt"
    )
    String updated_at;
    @JsonProperty(
            value = "pausedAt"
    )
    String pause_date;
    /**
     * Like status, this field is written under its own name, and it is left out when null.
     */
    Boolean deleted;

    /**
     * Passing a null subscription throws NullPointerException at the first getter call.
     */
    public static LegacySubscriptionResponse from(Subscription subscription) {
        return builder()
                .id(subscription.getId())
                .plan_id(subscription.getPlan_id())
                .customer_id(subscription.getCustomer_id())
                .cf_billing_account_id(subscription.getCf_billing_account_id())
                .sap_account_id(subscription.getSap_account_id())
                .po_number(subscription.getPo_number())
                .invoice_notes(subscription.getInvoice_notes())
                .status(subscription.getStatus())
                .package_cost(subscription.getPackage_cost())
                .currency_code(subscription.getCurrency_code())
                .billing_frequency(subscription.getBilling_frequency())
                .remaining_billing_cycles(subscription.getRemaining_billing_cycles())
                .trial_start(subscription.getTrial_start())
                .trial_end(subscription.getTrial_end())
                .current_term_start(subscription.getCurrent_term_start())
                .current_term_end(subscription.getCurrent_term_end())
                .next_billing_at(subscription.getNext_billing_at())
                .subscription_items(subscription.getSubscription_items())
                .created_at(subscription.getCreated_at())
                .started_at(subscription.getStarted_at())
                .activated_at(subscription.getActivated_at())
                .cancelled_at(subscription.getCancelled_at())
                .updated_at(subscription.getUpdated_at())
                .pause_date(subscription.getPause_date())
                .deleted(subscription.getDeleted())
                .build();
    }
}
