/*
 * Checks the requests that the self-service rules refuse or ignore, and that each refusal leaves
 * Chargebee and the Contract table as they were. Refusals arrive as 400 with an errors body whose
 * text is matched. A pause of a Trial or MSP subscription is the exception and answers 404.
 */
package io.taltenor.billing.selfservice;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SuppressWarnings({"rawtypes", "unchecked"})
class SelfServiceRulesTest extends SelfServiceTestBase {

    @Test
    void aPlanOfAnotherTypeOrAnUnknownPlanIsRefused() {
        String accountId = newAccount("SelfService");
        String profileId = newProfile(accountId, CARD);

        // An Enterprise plan is refused like an unknown one: neither has a SelfService
        // subscription config, so both get the same message.
        for (String planId : List.of("Taltenor-Enterprise", "Taltenor-Unknown")) {
            ResponseEntity<Map> refused = createSelfServiceSubscription(planId, accountId, profileId);

            assertThat(refused.getStatusCode()).as(planId).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(refused.getBody().get("errors").toString()).contains("Subscription config not found for SelfService plan : " + planId);
        }
        // After both refusals the profile's contract still has no product and no subscription, and
        // Chargebee holds no subscription for the customer.
        assertThat(contractOfProfile(profileId)).containsEntry("productId", "").containsEntry("status", "NO_SUBSCRIPTION");
        assertThat(chargebeeList("/subscriptions?customer_id[is]=" + profileId, "subscription")).isEmpty();
    }

    @Test
    void trialAndMspSubscriptionsHaveNoMeteredItemsInvoicesOrUsageAndNoStateChanges() {
        for (String planId : List.of("Taltenor-Trial", "Taltenor-MSP")) {
            String subscriptionId = newSelfServiceSubscription(planId);
            String path = "/self-service-subscriptions/" + subscriptionId;

            assertThat(call(HttpMethod.GET, path + "/metered-items", null, List.class).getBody()).as(planId).isEmpty();
            assertThat(call(HttpMethod.GET, path + "/invoices", null, List.class).getBody()).as(planId).isEmpty();
            // Usage for these plans is accepted with 200, but it returns no id and never reaches
            // Chargebee.
            ResponseEntity<Map> usage = call(HttpMethod.POST, path + "/metered-usages", Map.of("meteredItemPriceId", METERED_PRICE,
                    "quantityUsed", 3, "usageDate", System.currentTimeMillis()));
            assertThat(usage.getStatusCode()).as(planId).isEqualTo(HttpStatus.OK);
            assertThat(usage.getBody().get("id")).as(planId).isNull();
            assertThat(chargebeeList("/usages?subscription_id[is]=" + subscriptionId, "usage")).as(planId).isEmpty();
            ResponseEntity<Map> paused = changeState(subscriptionId, Map.of("targetState", "PAUSED", "pauseMode", "IMMEDIATE"));
            assertThat(paused.getStatusCode()).as(planId).isEqualTo(HttpStatus.NOT_FOUND);
            // The refused pause leaves the Chargebee subscription active.
            assertThat(chargebee("/subscriptions/" + subscriptionId, "subscription")).as(planId).containsEntry("status", "active");
        }
    }

    @Test
    void aStateChangeTheSubscriptionsStateRefusesLeavesItAsItIs() {
        String subscriptionId = newSelfServiceSubscription(PAYG);

        // The subscription starts out ACTIVE, so resuming it is refused.
        ResponseEntity<Map> resumed = changeState(subscriptionId, Map.of("targetState", "ACTIVE", "resumeMode", "IMMEDIATE"));
        // Target ACTIVE without a resume mode removes a scheduled cancel; with none scheduled, it
        // is refused.
        ResponseEntity<Map> noCancelToRemove = changeState(subscriptionId, Map.of("targetState", "ACTIVE"));
        // This first pause succeeds; its effect is checked at the end through the paused Chargebee
        // status and the suspended contract.
        changeState(subscriptionId, Map.of("targetState", "PAUSED", "pauseMode", "IMMEDIATE"));
        // The second pause meets a subscription that is already PAUSED, so it is refused and the
        // subscription stays paused.
        ResponseEntity<Map> pausedAgain = changeState(subscriptionId, Map.of("targetState", "PAUSED", "pauseMode", "IMMEDIATE"));

        assertThat(resumed.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(resumed.getBody().get("errors").toString()).contains("cannot be resumed; current status : ACTIVE");
        assertThat(noCancelToRemove.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(pausedAgain.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(pausedAgain.getBody().get("errors").toString()).contains("cannot be paused; current status : PAUSED");
        assertThat(chargebee("/subscriptions/" + subscriptionId, "subscription")).containsEntry("status", "paused");
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "SUSPENDED_REASON_UNKNOWN");
    }

    @Test
    void paymentTermsAreRefusedWhileAutoCollectionIsOn() {
        String profileId = newProfile(newAccount("SelfService"), CARD);

        // The CARD profile has auto collection on, so payment terms are refused.
        ResponseEntity<Map> refused = callWithHeader(HttpMethod.PATCH, "/payment-profiles/" + profileId, Map.of("netTermDays", 30),
                "Patch-Type", "payment-terms", Map.class);

        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody().get("errors").toString()).contains("has auto collection turned ON");
        // Chargebee keeps auto collection on and the net term days at 0.
        assertThat(chargebee("/customers/" + profileId, "customer")).containsEntry("auto_collection", "on").containsEntry("net_term_days", 0);
    }
}
