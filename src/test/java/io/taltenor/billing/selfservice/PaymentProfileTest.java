/*
 * Drives the /payment-profiles endpoints and checks each result in three places: the HTTP
 * response, the Chargebee customer or payment source read back through the chargebee helper, and
 * the Contract row returned by contractOfProfile. The profile id is also the Chargebee customer
 * id, so it serves for all three lookups. The card tests depend on the CARD token yielding last4
 * 4242 and tok_mc_5454_0131 yielding 5454, which lets the two-card tests tell which card remains
 * after a removal.
 */
package io.taltenor.billing.selfservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

@SuppressWarnings({"rawtypes", "unchecked"})
class PaymentProfileTest extends SelfServiceTestBase {

    @Test
    void createStoresTheCustomerAndCardInChargebeeAndOpensAContract() {
        String accountId = newAccount("SelfService");

        // Creating a profile answers 200, not 201.
        ResponseEntity<Map> created = call(HttpMethod.POST, "/payment-profiles", paymentProfileCommand(accountId, CARD));

        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        String profileId = (String) created.getBody().get("paymentProfileId");
        assertThat(created.getBody()).containsEntry("billingAccountId", accountId).containsEntry("autoCollection", "ON");
        assertThat((Map) created.getBody().get("card")).containsEntry("last4", "4242").containsEntry("status", "VALID");
        Map<String, Object> customer = chargebee("/customers/" + profileId, "customer");
        // The billing account id is carried on the customer as a custom field, and a primary
        // payment source shows that the card was attached.
        assertThat(customer).containsEntry("cf_billing_account_id", accountId).containsKey("primary_payment_source_id");
        // The contract is opened when the profile is created: active, but with no subscription
        // yet.
        assertThat(contractOfProfile(profileId)).containsEntry("provider", "CHARGEBEE").containsEntry("status", "NO_SUBSCRIPTION")
                .containsEntry("active", true);
    }

    @Test
    void signupCreateOpensAContractForTheNewCustomer() {
        String accountId = newAccount("Trial");
        Map<String, Object> body = Map.of("firstName", "Grace", "lastName", "Hopper", "email", "grace-" + accountId + "@example.com",
                "paymentMethod", CARD, "location", Map.of("zipcode", "10001", "country", "US"),
                "site", Map.of("name", "Grace", "label", "grace-" + accountId, "billingAccountId", accountId));

        // The Create-Mode header selects the sign-up flow. Its body nests the address under
        // location and names a site that carries its own billing account id.
        ResponseEntity<Map> created = callWithHeader(HttpMethod.POST, "/payment-profiles", body, "Create-Mode", "signup", Map.class);

        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        String profileId = (String) created.getBody().get("paymentProfileId");
        assertThat(chargebee("/customers/" + profileId, "customer")).containsEntry("email", "grace-" + accountId + "@example.com");
        assertThat(contractOfProfile(profileId)).containsEntry("status", "NO_SUBSCRIPTION");
    }

    @Test
    void readsAProfileAndListsThoseOfABillingAccount() {
        String accountId = newAccount("SelfService");
        String profileId = newProfile(accountId, CARD);

        ResponseEntity<Map> read = call(HttpMethod.GET, "/payment-profiles/" + profileId, null);
        ResponseEntity<List> listed = call(HttpMethod.GET, "/payment-profiles?billingAccountId=" + accountId, null, List.class);

        // The email checked here is the one newProfile set: "ada-" followed by the account id.
        assertThat(read.getBody()).containsEntry("paymentProfileId", profileId).containsEntry("email", "ada-" + accountId + "@example.com");
        assertThat(listed.getBody()).extracting(profile -> ((Map) profile).get("paymentProfileId")).containsExactly(profileId);
    }

    @Test
    void fullUpdateReplacesTheDetailsAndBillingAddress() {
        String accountId = newAccount("SelfService");
        String profileId = newProfile(accountId, CARD);
        // The RETAIN_CARD token keeps the existing card, so last4 is still 4242 after the update.
        Map<String, Object> update = paymentProfileCommand(accountId, Map.of("cardToken", "RETAIN_CARD"));
        update.put("company", "Analytical Engines");
        update.put("billingAddress", Map.of("line1", "2 Broadway", "city", "New York", "state", "NY", "zipcode", "10004", "country", "US"));

        ResponseEntity<Map> updated = call(HttpMethod.PUT, "/payment-profiles/" + profileId, update);

        assertThat(updated.getBody()).containsEntry("company", "Analytical Engines");
        Map<String, Object> customer = chargebee("/customers/" + profileId, "customer");
        assertThat(customer).containsEntry("company", "Analytical Engines");
        // Chargebee names the postal code zip, where the request used zipcode.
        assertThat((Map) customer.get("billing_address")).containsEntry("city", "New York").containsEntry("zip", "10004");
        assertThat((Map) updated.getBody().get("card")).containsEntry("last4", "4242");
    }

    @Test
    void patchReplacesTheCardAndMovesATrialAccountToSelfService() {
        String accountId = newAccount("Trial");
        String profileId = newProfile(accountId, CARD);

        // A new card token replaces the card, so last4 changes from 4242 to 5454.
        ResponseEntity<Map> patched = call(HttpMethod.PATCH, "/payment-profiles/" + profileId, Map.of("firstName", "Ada",
                "lastName", "Byron", "email", "byron-" + accountId + "@example.com", "paymentMethod", Map.of("cardToken", "tok_mc_5454_0131")));

        assertThat(patched.getBody()).containsEntry("lastName", "Byron");
        assertThat((Map) patched.getBody().get("card")).containsEntry("last4", "5454");
        assertThat(chargebee("/customers/" + profileId, "customer")).containsEntry("last_name", "Byron");
        // Account ids are stored as 16-byte binary, so the UUID string has its hyphens stripped
        // and is unhexed to match. The account created as Trial now reads SelfService.
        assertThat(jdbc.queryForObject("SELECT billingMode FROM Account WHERE id = UNHEX(REPLACE(?, '-', ''))", String.class,
                accountId)).isEqualTo("SelfService");
    }

    @Test
    void patchWithoutACardTokenRemovesTheCardAndUpdatesTheCardLeft() {
        String accountId = newAccount("SelfService");
        String profileId = profileWithASecondCard(accountId);

        // Switching to bank transfer carries no card token, so the 5454 card is removed. The 4242
        // card left over becomes primary and takes the new last name, King.
        call(HttpMethod.PATCH, "/payment-profiles/" + profileId, Map.of("firstName", "Ada", "lastName", "King",
                "email", "ada-" + accountId + "@example.com", "paymentMethod", BANK_TRANSFER));

        assertThat(primaryCard(profileId)).containsEntry("last4", "4242").containsEntry("last_name", "King");
    }

    @Test
    void fullUpdateWithoutACardTokenRemovesTheCardAndUpdatesTheCardLeft() {
        String accountId = newAccount("SelfService");
        String profileId = profileWithASecondCard(accountId);
        Map<String, Object> update = paymentProfileCommand(accountId, BANK_TRANSFER);
        update.put("lastName", "King");

        call(HttpMethod.PUT, "/payment-profiles/" + profileId, update);

        assertThat(primaryCard(profileId)).containsEntry("last4", "4242").containsEntry("last_name", "King");
    }

    @Test
    void patchOfPaymentTermsSetsTheNetTermDays() {
        String profileId = newProfile(newAccount("SelfService"), BANK_TRANSFER);

        // The Patch-Type header routes the body to the payment-terms update. A bank-transfer
        // profile is used because a card profile with auto collection on is refused.
        ResponseEntity<Map> patched = callWithHeader(HttpMethod.PATCH, "/payment-profiles/" + profileId, Map.of("netTermDays", 30),
                "Patch-Type", "payment-terms", Map.class);

        assertThat(patched.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(patched.getBody()).containsEntry("netTermDays", 30);
        assertThat(chargebee("/customers/" + profileId, "customer")).containsEntry("net_term_days", 30);
    }

    @Test
    void deleteRemovesTheCustomerAndClosesTheContract() {
        String profileId = newProfile(newAccount("SelfService"), CARD);

        ResponseEntity<Map> deleted = call(HttpMethod.DELETE, "/payment-profiles/" + profileId, null);

        assertThat(deleted.getBody()).containsEntry("deleted", true);
        // The customer is gone from Chargebee, so reading it answers 404, which surfaces as
        // HttpClientErrorException.NotFound.
        assertThatThrownBy(() -> chargebee("/customers/" + profileId, "customer")).isInstanceOf(HttpClientErrorException.NotFound.class);
        // Deleting the profile also closes its contract, leaving it cancelled and inactive.
        assertThat(contractOfProfile(profileId)).containsEntry("status", "CANCELLED_NON_USAGE").containsEntry("active", false);
    }

    /** a card profile whose card was replaced by a second one (5454): the first card (4242) stays with the customer */
    private String profileWithASecondCard(String accountId) {
        String profileId = newProfile(accountId, CARD);
        call(HttpMethod.PATCH, "/payment-profiles/" + profileId, Map.of("firstName", "Ada", "lastName", "Lovelace",
                "email", "ada-" + accountId + "@example.com", "paymentMethod", Map.of("cardToken", "tok_mc_5454_0131")));
        return profileId;
    }

    // Makes two Chargebee reads: the customer gives the primary payment source id, then that
    // source gives its card map with last4 and the cardholder's names.
    private Map<String, Object> primaryCard(String profileId) {
        Object sourceId = chargebee("/customers/" + profileId, "customer").get("primary_payment_source_id");
        return (Map<String, Object>) chargebee("/payment_sources/" + sourceId, "payment_source").get("card");
    }
}
