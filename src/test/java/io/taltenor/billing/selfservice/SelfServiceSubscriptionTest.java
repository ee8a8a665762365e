/*
 * Drives the self-service subscription lifecycle: creation ties a Chargebee subscription to the
 * profile's contract. Reads, searches, paging and state changes are then checked against the
 * response, the Chargebee subscription and the contract read by contractOfSubscription. The
 * state-change tests send one changeState body per step, and each step depends on the state the
 * step before left.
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
class SelfServiceSubscriptionTest extends SelfServiceTestBase {

    @Test
    void createSubscribesTheProfileToThePlanAndActivatesTheContract() {
        String accountId = newAccount("SelfService");
        String profileId = newProfile(accountId, CARD);

        ResponseEntity<Map> created = createSelfServiceSubscription(PAYG, accountId, profileId);

        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        String subscriptionId = (String) created.getBody().get("subscriptionId");
        // Subscribing answers 200, with the subscription already ACTIVE and billed monthly.
        assertThat(created.getBody()).containsEntry("planId", PAYG).containsEntry("status", "ACTIVE").containsEntry("billingFrequency", "MONTHLY");
        // The contract opened when the profile was created now carries the subscription id as
        // productId and the plan as productName.
        assertThat(contractOfProfile(profileId)).containsEntry("productId", subscriptionId).containsEntry("productName", PAYG)
                .containsEntry("status", "ACTIVE_SUBSCRIPTION");
        Map<String, Object> subscription = chargebee("/subscriptions/" + subscriptionId, "subscription");
        assertThat(subscription).containsEntry("customer_id", profileId).containsEntry("auto_collection", "on");
        // The plan price comes first, then the metered price.
        assertThat((List<Map>) subscription.get("subscription_items")).extracting(item -> item.get("item_price_id"))
                .containsExactly(PAYG_PRICE, METERED_PRICE);
    }

    @Test
    void readsASubscription() {
        String subscriptionId = newSelfServiceSubscription(PAYG);

        ResponseEntity<Map> read = call(HttpMethod.GET, "/self-service-subscriptions/" + subscriptionId, null);

        assertThat(read.getBody()).containsEntry("subscriptionId", subscriptionId).containsEntry("planId", PAYG)
                .containsEntry("status", "ACTIVE").containsEntry("subscriptionItems", Map.of("platformComponentsQuantity", "1"));
    }

    @Test
    void findsSubscriptionsByBillingAccountPaymentProfileOrPlan() {
        String accountId = newAccount("SelfService");
        String profileId = newProfile(accountId, CARD);
        String subscriptionId = (String) createSelfServiceSubscription(PAYG, accountId, profileId).getBody().get("subscriptionId");

        // Each of the three filters alone must find the subscription. The check uses contains
        // because other PAYG subscriptions can exist.
        for (String query : List.of("billingAccountId=" + accountId, "paymentProfileId=" + profileId, "planId=" + PAYG)) {
            ResponseEntity<List> found = call(HttpMethod.GET, "/self-service-subscriptions?" + query, null, List.class);
            assertThat(found.getBody()).as(query).extracting(subscription -> ((Map) subscription).get("subscriptionId")).contains(subscriptionId);
        }
    }

    @Test
    void pagesTheSubscriptionsOfAPlan() {
        String subscriptionId = newSelfServiceSubscription(PAYG);
        // contracts are paged in order of creation: the new one is at this position
        Integer position = jdbc.queryForObject("SELECT COUNT(*) FROM Contract WHERE productName = ? AND createdAt <= "
                + "(SELECT createdAt FROM Contract WHERE productId = ?)", Integer.class, PAYG, subscriptionId);

        // Pages are zero-based with size 1, so page position - 1 holds the new contract: with 4
        // PAYG contracts created up to it, page 3 is requested. includeCancelled lists the
        // cancelled contracts that the count above also includes. The List-Mode page header
        // returns a page object with content and totalElements instead of a bare list.
        ResponseEntity<Map> page = callWithHeader(HttpMethod.GET, "/self-service-subscriptions?planId=" + PAYG
                + "&includeCancelled=true&size=1&page=" + (position - 1), null, "List-Mode", "page", Map.class);

        assertThat((List<Map>) page.getBody().get("content")).extracting(subscription -> subscription.get("subscriptionId"))
                .containsExactly(subscriptionId);
        // Contracts created after this one can add to the total, so only a lower bound is checked.
        assertThat((Integer) page.getBody().get("totalElements")).isGreaterThanOrEqualTo(position);
    }

    @Test
    void pausesAndResumesAndTheContractFollows() {
        String subscriptionId = newSelfServiceSubscription(PAYG);

        ResponseEntity<Map> paused = changeState(subscriptionId, Map.of("targetState", "PAUSED", "pauseMode", "IMMEDIATE"));

        assertThat(paused.getBody()).containsEntry("status", "PAUSED");
        assertThat(chargebee("/subscriptions/" + subscriptionId, "subscription")).containsEntry("status", "paused");
        // Pausing suspends the contract; resuming below restores ACTIVE_SUBSCRIPTION.
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "SUSPENDED_REASON_UNKNOWN");

        ResponseEntity<Map> resumed = changeState(subscriptionId, Map.of("targetState", "ACTIVE", "resumeMode", "IMMEDIATE"));

        assertThat(resumed.getBody()).containsEntry("status", "ACTIVE");
        assertThat(chargebee("/subscriptions/" + subscriptionId, "subscription")).containsEntry("status", "active");
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "ACTIVE_SUBSCRIPTION");
    }

    @Test
    void schedulesAPauseAndRemovesIt() {
        String subscriptionId = newSelfServiceSubscription(PAYG);

        ResponseEntity<Map> scheduled = changeState(subscriptionId, Map.of("targetState", "PAUSED", "pauseMode", "END_OF_TERM"));

        // END_OF_TERM only schedules the pause: the subscription stays ACTIVE with pausedAt set,
        // Chargebee records a pause_date, and the contract is unchanged.
        assertThat(scheduled.getBody()).containsEntry("status", "ACTIVE").containsKey("pausedAt");
        assertThat(chargebee("/subscriptions/" + subscriptionId, "subscription")).containsKey("pause_date");
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "ACTIVE_SUBSCRIPTION");

        // REMOVE_SCHEDULED_PAUSE drops the scheduled pause, clearing both pausedAt and Chargebee's
        // pause_date.
        ResponseEntity<Map> removed = changeState(subscriptionId, Map.of("targetState", "ACTIVE", "resumeMode", "REMOVE_SCHEDULED_PAUSE"));

        assertThat(removed.getBody()).doesNotContainKey("pausedAt");
        assertThat(chargebee("/subscriptions/" + subscriptionId, "subscription")).doesNotContainKey("pause_date");
    }

    @Test
    void schedulesACancelRemovesItThenCancelsAtOnce() {
        String subscriptionId = newSelfServiceSubscription(PAYG);

        ResponseEntity<Map> scheduled = changeState(subscriptionId, Map.of("targetState", "CANCELLED", "cancelMode", "END_OF_TERM",
                "initiateRefund", false));

        // A cancel at end of term only makes the subscription NON_RENEWING.
        assertThat(scheduled.getBody()).containsEntry("status", "NON_RENEWING");
        assertThat(chargebee("/subscriptions/" + subscriptionId, "subscription")).containsEntry("status", "non_renewing");

        // Target ACTIVE with no mode removes the scheduled cancel; the same body is refused when
        // no cancel is scheduled.
        ResponseEntity<Map> removed = changeState(subscriptionId, Map.of("targetState", "ACTIVE"));

        assertThat(removed.getBody()).containsEntry("status", "ACTIVE").doesNotContainKey("cancelledAt");

        // An IMMEDIATE cancel ends the subscription at once and deactivates the contract.
        ResponseEntity<Map> cancelled = changeState(subscriptionId, Map.of("targetState", "CANCELLED", "cancelMode", "IMMEDIATE",
                "initiateRefund", false));

        assertThat(cancelled.getBody()).containsEntry("status", "CANCELLED");
        assertThat(chargebee("/subscriptions/" + subscriptionId, "subscription")).containsEntry("status", "cancelled");
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "CANCELLED_NON_USAGE").containsEntry("active", false);
    }
}
