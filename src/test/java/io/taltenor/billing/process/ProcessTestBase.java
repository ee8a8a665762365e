package io.taltenor.billing.process;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.ChargebeeCatalog;
import io.taltenor.billing.ServiceTest;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Fixtures of the process tests: a seeded Chargebee catalog, and accounts, payment profiles, subscriptions, overage
 * subscriptions and metered overages made through the service's own endpoints.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class ProcessTestBase extends ServiceTest {
    static final String ENTERPRISE = "Taltenor-Enterprise";
    static final String OVERAGE_PRICE = "Taltenor-Enterprise-Endpoint-Overage-USD-Monthly";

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

    /** A payment profile of the account, paid by card or bank transfer; returns the profile (Chargebee customer) id. */
    String newProfile(UUID accountId, boolean card) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("firstName", "Ada");
        body.put("lastName", "Lovelace");
        body.put("email", "ada-" + accountId + "@example.com");
        body.put("company", "Analytical " + accountId);
        body.put("phone", "+15550100");
        body.put("paymentMethod", card ? Map.of("cardToken", "tok_visa_4242_1230") : Map.of("offlinePaymentMethod", "BANK_TRANSFER"));
        body.put("billingAddress", Map.of("line1", "1 Main St", "city", "San Francisco", "state", "CA", "zipcode", "94105", "country", "US"));
        body.put("site", Map.of("name", "Ada", "label", "ada-" + accountId, "billingAccountId", accountId));
        return (String) call(HttpMethod.POST, "/payment-profiles", body).getBody().get("paymentProfileId");
    }

    String selfServiceSubscription(String planId, UUID accountId, String profileId) {
        return (String) call(HttpMethod.POST, "/self-service-subscriptions?planId=" + planId,
                Map.of("billingAccountId", accountId.toString(), "paymentProfileId", profileId)).getBody().get("subscriptionId");
    }

    /** An enterprise subscription of the account (10 endpoints), started on the first day of last month. */
    String enterpriseSubscription(UUID accountId) {
        long startDate = LocalDate.now(ZoneOffset.UTC).minusMonths(1).withDayOfMonth(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        return (String) call(HttpMethod.POST, "/enterprise-subscriptions?planId=" + ENTERPRISE, Map.of(
                "paidForBillingAccountId", accountId, "paidByBillingAccountId", accountId, "billingFrequency", "MONTHLY",
                "currencyCode", "USD", "sapAccountId", "SAP-1", "packageCost", 1000, "startDate", startDate,
                "billingCycle", "FOREVER", "subscriptionItems", Map.of("endpoint", 10))).getBody().get("subscriptionId");
    }

    /** An endpoint overage subscription (2.50 a unit) of the enterprise subscription, and the given overages on the given days. */
    void endpointOverages(String subscriptionId, UUID accountId, double quantity, LocalDate... days) {
        String overageSubscriptionId = (String) call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions",
                Map.of("billingAccountId", accountId, "subscriptionItem", "endpoint", "pricePerUnit", 2.5, "currencyCode", "USD"))
                .getBody().get("id");
        for (LocalDate day : days) {
            ResponseEntity<Map> overage = call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/metered-overages",
                    Map.of("overageSubscriptionId", overageSubscriptionId, "meteredQuantity", quantity,
                            "postingDate", day.atTime(23, 59, 59).toInstant(ZoneOffset.UTC).toString(),
                            "notes", "Component overage posted for networks  : [Network(id=n-1, name=net-one, status=PROVISIONED, )]"));
            assertThat(overage.getStatusCode()).isEqualTo(HttpStatus.OK);
        }
    }

    Map<String, Object> contractOfSubscription(String subscriptionId) {
        return jdbc.queryForMap("SELECT BIN_TO_UUID(id) id, providerId, status, active FROM Contract WHERE productId = ?", subscriptionId);
    }

    /** the billing periods of the overage reports kept (not replaced) for the contract of the subscription */
    List<String> keptOverageReports(String subscriptionId) {
        return jdbc.queryForList("SELECT r.billingPeriod FROM OverageReport r JOIN Contract c ON c.id = r.contractId "
                + "WHERE c.productId = ? AND r.deletedAt IS NULL", String.class, subscriptionId);
    }

    /** What the Chargebee stand-in holds, e.g. chargebee("/customers/" + id).get("customer"). */
    Map<String, Object> chargebee(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("test_local_key", "");
        return standin.exchange(STANDIN + "/api/v2" + path, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
    }

    /** the line items (entity_id, quantity, amount) of the invoices of a list query, e.g. "customer_id[is]=..." */
    List<List<Object>> invoiceLines(String filter) {
        return ((List<Map<String, Map<String, Object>>>) chargebee("/invoices?" + filter).get("list")).stream()
                .flatMap(entry -> ((List<Map<String, Object>>) entry.get("invoice").get("line_items")).stream())
                .map(line -> List.of(line.get("entity_id"), line.get("quantity"), line.get("amount")))
                .toList();
    }

    /** The processes after the entry step run in the background: waits (at most 30 s) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            assertThat(System.nanoTime()).as("condition not met within 30 s").isLessThan(deadline);
            Thread.sleep(200);
        }
    }

    static long epochMs(LocalDate day) {
        return day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
