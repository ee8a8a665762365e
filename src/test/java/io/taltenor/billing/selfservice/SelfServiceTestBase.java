package io.taltenor.billing.selfservice;

import io.taltenor.billing.ChargebeeCatalog;
import io.taltenor.billing.ServiceTest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Fixtures of the self-service tests: a seeded Chargebee catalog, and accounts, payment profiles and subscriptions made
 * through the service's own endpoints.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class SelfServiceTestBase extends ServiceTest {
    static final String PAYG = "Taltenor-Pay-As-You-Go";
    static final String PAYG_PRICE = "Taltenor-Pay-As-You-Go-USD-Monthly";
    static final String METERED_PRICE = "taltenor-platform-components-USD-Monthly";
    static final Map<String, Object> CARD = Map.of("cardToken", "tok_visa_4242_1230");
    static final Map<String, Object> BANK_TRANSFER = Map.of("offlinePaymentMethod", "BANK_TRANSFER");

    @Autowired
    Environment environment;

    @BeforeEach
    void seedCatalog() {
        ChargebeeCatalog.seed(environment);
    }

    UUID newAccount(String mode) {
        ResponseEntity<Map> account = call(HttpMethod.POST, "/accounts", Map.of("attributionId", UUID.randomUUID(), "mode", mode));
        return UUID.fromString((String) account.getBody().get("id"));
    }

    static Map<String, Object> profile(UUID accountId, Map<String, Object> paymentMethod) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("firstName", "Ada");
        body.put("lastName", "Lovelace");
        body.put("email", "ada-" + accountId + "@example.com");
        body.put("company", "Analytical");
        body.put("phone", "+15550100");
        body.put("paymentMethod", paymentMethod);
        body.put("billingAddress", Map.of("line1", "1 Main St", "city", "San Francisco", "state", "CA", "zipcode", "94105", "country", "US"));
        body.put("site", Map.of("name", "Ada", "label", "ada-" + accountId, "billingAccountId", accountId));
        return body;
    }

    String newProfile(UUID accountId, Map<String, Object> paymentMethod) {
        return (String) call(HttpMethod.POST, "/payment-profiles", profile(accountId, paymentMethod)).getBody().get("paymentProfileId");
    }

    ResponseEntity<Map> subscribe(String planId, UUID accountId, String profileId) {
        return call(HttpMethod.POST, "/self-service-subscriptions?planId=" + planId,
                Map.of("billingAccountId", accountId.toString(), "paymentProfileId", profileId));
    }

    /** A new self-service account with a card profile and a subscription on the plan; returns the subscription id. */
    String newSubscription(String planId) {
        UUID accountId = newAccount("SelfService");
        return (String) subscribe(planId, accountId, newProfile(accountId, CARD)).getBody().get("subscriptionId");
    }

    ResponseEntity<Map> changeState(String subscriptionId, Map<String, Object> command) {
        return call(HttpMethod.PUT, "/self-service-subscriptions/" + subscriptionId + "/states", command);
    }

    <T> ResponseEntity<T> callWithHeader(HttpMethod method, String path, Object body, String header, String value, Class<T> type) {
        HttpHeaders headers = signedIn();
        headers.set(header, value);
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }

    /** What the Chargebee stand-in holds, e.g. chargebee("/customers/" + id).get("customer"). */
    Map<String, Object> chargebee(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("test_local_key", "");
        return standin.exchange(STANDIN + "/api/v2" + path, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
    }

    Map<String, Object> chargebee(String path, String entry) {
        return (Map<String, Object>) chargebee(path).get(entry);
    }

    Map<String, Object> contractOfProfile(String profileId) {
        return jdbc.queryForMap("SELECT provider, productId, productName, status, active FROM Contract WHERE providerId = ?", profileId);
    }

    Map<String, Object> contractOfSubscription(String subscriptionId) {
        return jdbc.queryForMap("SELECT providerId, productName, status, active FROM Contract WHERE productId = ?", subscriptionId);
    }
}
