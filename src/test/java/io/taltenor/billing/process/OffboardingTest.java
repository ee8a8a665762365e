/*
 * Offboards a self-service account that pays by card and has one PAYG subscription, then checks
 * the account row, the contract and the Chargebee subscription and customer; a second test sends
 * an id that was never created.
 */
package io.taltenor.billing.process;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * PUT /off-boarding/{billingAccountId}: OffboardProcess deactivates the account and runs DeleteContractProcess for each active
 * contract (deactivated, status CANCELLED_UNMET_VALUE, Chargebee subscription cancelled, card removed for self-service); the
 * answer waits for the process to end.
 */
@SuppressWarnings("rawtypes")
class OffboardingTest extends ProcessTestBase {

    @Test
    void offboardingASelfServiceAccountCancelsItsContractsAndSubscriptionAndRemovesTheCard() {
        String accountId = newAccount("SelfService");
        String profileId = newProfile(accountId, CARD);
        // The Chargebee subscription id is read from the creation response.
        String subscriptionId = (String) createSelfServiceSubscription(PAYG, accountId, profileId).getBody().get("subscriptionId");

        // The PUT has no body; because the answer waits for the process, the checks below can run
        // at once.
        ResponseEntity<Map> answer = call(HttpMethod.PUT, "/off-boarding/" + accountId, null);

        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
        // isEqualTo requires exactly these two entries and nothing more.
        assertThat(answer.getBody()).isEqualTo(Map.of("status", "COMPLETED", "billingAccountId", accountId));
        // Account ids are stored binary, so the string is converted with UUID_TO_BIN.
        assertThat(jdbc.queryForObject("SELECT active FROM Account WHERE id = UUID_TO_BIN(?)", Boolean.class, accountId)).isFalse();
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "CANCELLED_UNMET_VALUE").containsEntry("active", false);
        assertThat(chargebee("/subscriptions/" + subscriptionId, "subscription")).containsEntry("status", "cancelled");
        Map<String, Object> customer = chargebee("/customers/" + profileId, "customer");
        // The card is removed: no primary payment source is left and auto collection is off.
        assertThat(customer.get("primary_payment_source_id")).isNull();
        assertThat(customer).containsEntry("auto_collection", "off");
    }

    @Test
    void anUnknownAccountIsRefused() {
        ResponseEntity<Map> answer = call(HttpMethod.PUT, "/off-boarding/" + UUID.randomUUID(), null);

        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // The errors value is matched only as text.
        assertThat(answer.getBody().get("errors").toString()).contains("not found or not active");
    }
}
