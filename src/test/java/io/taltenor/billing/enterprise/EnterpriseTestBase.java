package io.taltenor.billing.enterprise;

import io.taltenor.billing.ChargebeeCatalog;
import io.taltenor.billing.ServiceTest;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Fixtures of the enterprise tests: a seeded Chargebee catalog, and enterprise accounts, payment profiles, subscriptions
 * and overage subscriptions made through the service's own endpoints.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class EnterpriseTestBase extends ServiceTest {
    static final String ENTERPRISE = "Taltenor-Enterprise";
    static final String NETWORK_OVERAGE_PRICE = "Taltenor-Enterprise-Network-Overage-USD-Monthly";
    static final String ENDPOINT_OVERAGE_PRICE = "Taltenor-Enterprise-Endpoint-Overage-USD-Monthly";
    static final String DATA_GB_OVERAGE_PRICE = "Taltenor-Enterprise-DataGb-Overage-USD-Monthly";

    @Autowired
    Environment environment;

    @BeforeEach
    void seedCatalog() {
        ChargebeeCatalog.seed(environment);
    }

    String newAccount(String parentId) {
        Map<String, Object> command = new HashMap<>(Map.of("attributionId", UUID.randomUUID(), "mode", "Enterprise"));
        if (parentId != null) {
            command.put("parentId", parentId);
        }
        return (String) call(HttpMethod.POST, "/accounts", command).getBody().get("id");
    }

    /** A card payment profile of the account; the service keeps a contract of the account for it. */
    String newProfile(String accountId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("firstName", "Grace");
        body.put("lastName", "Hopper");
        body.put("email", "grace-" + accountId + "@example.com");
        body.put("company", "Navy");
        body.put("phone", "+15550100");
        body.put("paymentMethod", Map.of("cardToken", "tok_visa_4242_1230"));
        body.put("billingAddress", Map.of("line1", "1 Main St", "city", "Arlington", "state", "VA", "zipcode", "22201", "country", "US"));
        body.put("site", Map.of("name", "Grace", "label", "grace-" + accountId, "billingAccountId", accountId));
        return (String) call(HttpMethod.POST, "/payment-profiles", body).getBody().get("paymentProfileId");
    }

    static Map<String, Object> subscription(String paidFor, String paidBy, long startDate, Map<String, Integer> items) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("paidForBillingAccountId", paidFor);
        body.put("paidByBillingAccountId", paidBy);
        body.put("billingFrequency", "MONTHLY");
        body.put("currencyCode", "USD");
        body.put("sapAccountId", "SAP-1");
        body.put("purchaseOrderNumber", "PO-1");
        body.put("packageCost", 25000);
        body.put("startDate", startDate);
        body.put("billingCycle", "FOREVER");
        body.put("subscriptionItems", items);
        return body;
    }

    ResponseEntity<Map> subscribe(Map<String, Object> command) {
        return call(HttpMethod.POST, "/enterprise-subscriptions?planId=" + ENTERPRISE, command);
    }

    /** A new enterprise account with a card profile and an active subscription with 3 networks; returns the subscription id. */
    String newSubscription() {
        String accountId = newAccount(null);
        newProfile(accountId);
        return (String) subscribe(subscription(accountId, accountId, System.currentTimeMillis(), Map.of("network", 3)))
                .getBody().get("subscriptionId");
    }

    ResponseEntity<Map> newOverageSubscription(String subscriptionId, String item, double pricePerUnit, Map<String, Object> more) {
        String accountId = (String) call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId, null).getBody().get("billingAccountId");
        Map<String, Object> body = new HashMap<>(more);
        body.putAll(Map.of("billingAccountId", accountId, "subscriptionItem", item, "pricePerUnit", pricePerUnit, "currencyCode", "USD"));
        return call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions", body);
    }

    String overageSubscription(String subscriptionId, String item, double pricePerUnit, Map<String, Object> more) {
        return (String) newOverageSubscription(subscriptionId, item, pricePerUnit, more).getBody().get("id");
    }

    ResponseEntity<Map> recordOverage(String subscriptionId, String overageSubscriptionId, double quantity, Instant postingDate) {
        return call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/metered-overages",
                Map.of("overageSubscriptionId", overageSubscriptionId, "meteredQuantity", quantity, "postingDate", postingDate.toString(),
                        "notes", "recorded " + postingDate));
    }

    <T> ResponseEntity<T> callWithHeader(HttpMethod method, String path, Object body, String header, String value, Class<T> type) {
        HttpHeaders headers = signedIn();
        headers.set(header, value);
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }

    /** What the Chargebee stand-in holds, e.g. chargebee("/subscriptions/" + id).get("subscription"). */
    Map<String, Object> chargebee(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("test_local_key", "");
        return standin.exchange(STANDIN + "/api/v2" + path, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
    }

    Map<String, Object> chargebeeSubscription(String subscriptionId) {
        return (Map<String, Object>) chargebee("/subscriptions/" + subscriptionId).get("subscription");
    }

    List<Map<String, Object>> unbilledCharges(String subscriptionId) {
        return ((List<Map>) chargebee("/unbilled_charges?subscription_id[is]=" + subscriptionId).get("list")).stream()
                .map(entry -> (Map<String, Object>) entry.get("unbilled_charge")).toList();
    }

    Map<String, Object> contractOfSubscription(String subscriptionId) {
        return jdbc.queryForMap("SELECT LOWER(INSERT(INSERT(INSERT(INSERT(HEX(accountId), 9, 0, '-'), 14, 0, '-'), 19, 0, '-'), 24, 0, '-')) AS accountId,"
                + " providerId, productName, status, active FROM Contract WHERE productId = ?", subscriptionId);
    }
}
