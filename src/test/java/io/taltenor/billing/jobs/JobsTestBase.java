package io.taltenor.billing.jobs;

import io.taltenor.billing.ChargebeeCatalog;
import io.taltenor.billing.ServiceTest;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Fixtures of the job tests: accounts, payment profiles, subscriptions, overage subscriptions and billable resources made
 * through the service's own endpoints; networks, usages and banners seeded in (and read from) the stand-in.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class JobsTestBase extends ServiceTest {
    static final String ENTERPRISE = "Taltenor-Enterprise";
    static final String PAYG = "Taltenor-Pay-As-You-Go";
    static final String FREEMIUM = "Taltenor-Freemium";

    @Autowired
    Environment environment;

    @BeforeEach
    void seedCatalog() {
        ChargebeeCatalog.seed(environment);
    }

    UUID newAccount(String mode) {
        return UUID.fromString((String) call(HttpMethod.POST, "/accounts", Map.of("attributionId", UUID.randomUUID(), "mode", mode))
                .getBody().get("id"));
    }

    String newProfile(UUID accountId) {
        Map<String, Object> body = Map.of("firstName", "Ada", "lastName", "Lovelace", "email", "ada-" + accountId + "@example.com",
                "company", "Analytical", "phone", "+15550100", "paymentMethod", Map.of("cardToken", "tok_visa_4242_1230"),
                "billingAddress", Map.of("line1", "1 Main St", "city", "San Francisco", "state", "CA", "zipcode", "94105", "country", "US"),
                "site", Map.of("name", "Ada", "label", "ada-" + accountId, "billingAccountId", accountId));
        return (String) call(HttpMethod.POST, "/payment-profiles", body).getBody().get("paymentProfileId");
    }

    /** a self-service account with a card profile and a subscription on the plan; returns the subscription id */
    String selfServiceSubscription(String planId) {
        UUID accountId = newAccount("SelfService");
        return (String) call(HttpMethod.POST, "/self-service-subscriptions?planId=" + planId,
                Map.of("billingAccountId", accountId.toString(), "paymentProfileId", newProfile(accountId))).getBody().get("subscriptionId");
    }

    /** an enterprise subscription of the account (entitled: 10 endpoints, 3 gateways, 2 networks); returns its id */
    String enterpriseSubscription(UUID accountId) {
        newProfile(accountId);
        Map<String, Object> body = new HashMap<>(Map.of("paidForBillingAccountId", accountId, "paidByBillingAccountId", accountId,
                "billingFrequency", "MONTHLY", "currencyCode", "USD", "sapAccountId", "SAP-1", "packageCost", 1000,
                "startDate", 0, "billingCycle", "FOREVER", "subscriptionItems", Map.of("endpoint", 10, "gateway", 3, "network", 2)));
        return (String) call(HttpMethod.POST, "/enterprise-subscriptions?planId=" + ENTERPRISE, body).getBody().get("subscriptionId");
    }

    UUID overageSubscription(String subscriptionId, UUID accountId, String item, Integer exemptionQuantity) {
        Map<String, Object> body = new HashMap<>(Map.of("billingAccountId", accountId, "subscriptionItem", item, "pricePerUnit", 2.5,
                "currencyCode", "USD"));
        body.put("exemptionQuantity", exemptionQuantity);
        return UUID.fromString((String) call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions", body)
                .getBody().get("id"));
    }

    /** a network of the core (v2 or v3) under a new network group, billed under the subscription's contract; returns its id */
    String billedNetwork(String subscriptionId, String coreVersion) {
        String networkId = UUID.randomUUID().toString();
        standinPost("/core/" + coreVersion + "/networks", Map.of("id", networkId,
                "networkGroupId", UUID.randomUUID().toString(), "name", "net-" + networkId, "status", "PROVISIONED"));
        call(HttpMethod.POST, "/billable-resources?subscriptionId=" + subscriptionId, Map.of("resourceType", "NETWORK", "resourceId", networkId));
        return networkId;
    }

    /** a component usage sample of the network at the time, e.g. "registeredEndpointQuantity", 8 */
    void componentUsage(String networkId, Instant time, Object... quantities) {
        Map<String, Object> sample = new HashMap<>(Map.of("networkId", networkId, "timeEpochMs", time.toEpochMilli()));
        for (int i = 0; i < quantities.length; i += 2) {
            sample.put((String) quantities[i], quantities[i + 1]);
        }
        standinPost("/entitlement/network-component-usages", sample);
    }

    /** lets a scheduled job run now: ShedLock keeps it locked for some minutes after each run (table SchedulerLock) */
    void releaseLock(String taskName) {
        jdbc.update("UPDATE SchedulerLock SET lockUntil = lockedAt WHERE taskName = ?", taskName);
    }

    /** a JSON POST to the stand-in (core, entitlement, banner) */
    void standinPost(String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        standin.postForEntity(STANDIN + path, new HttpEntity<>(body, headers), String.class);
    }

    List<Map<String, Object>> banners(Object targetId) {
        return standin.getForObject(STANDIN + "/banner/banners?domain=io.taltenor.billing&targetId=" + targetId, List.class);
    }

    /** what the Chargebee stand-in lists, e.g. chargebeeList("/invoices?subscription_id[is]=" + id, "invoice") */
    List<Map<String, Object>> chargebeeList(String path, String entry) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("test_local_key", "");
        Map<String, Object> body = standin.exchange(STANDIN + "/api/v2" + path, HttpMethod.GET, new HttpEntity<>(headers), Map.class,
                Map.of()).getBody();
        return ((List<Map<String, Object>>) body.get("list")).stream().map(e -> (Map<String, Object>) e.get(entry)).toList();
    }
}
