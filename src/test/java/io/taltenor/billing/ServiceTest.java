package io.taltenor.billing;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Base of the tests: the whole service on a random port, profile development (MariaDB and the stand-in server of
 * stubs/standin on 127.0.0.1, started by scripts/local.sh), called over HTTP with a bearer token.
 * <p>
 * The fixtures every area shares: the Chargebee catalog of the stand-in is seeded before the first test; accounts, contracts,
 * payment profiles, self-service and enterprise subscriptions, overage subscriptions and metered overages are made through
 * the service's own endpoints; what the Chargebee stand-in holds is read back; NetSuite records are put into the stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("development")
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class ServiceTest {
    // One local server answers both the Chargebee API under /api/v2 and the NetSuite REST API
    // under /services/rest.
    protected static final String STANDIN = "http://127.0.0.1:8089";
    protected static final String ENTERPRISE = "Taltenor-Enterprise";
    protected static final String PAYG = "Taltenor-Pay-As-You-Go";
    protected static final String FREEMIUM = "Taltenor-Freemium";
    protected static final String ENDPOINT_OVERAGE_PRICE = "Taltenor-Enterprise-Endpoint-Overage-USD-Monthly";
    // Card token for profiles paid by card; BANK_TRANSFER sets an offline payment method instead.
    protected static final Map<String, Object> CARD = Map.of("cardToken", "tok_visa_4242_1230");
    protected static final Map<String, Object> BANK_TRANSFER = Map.of("offlinePaymentMethod", "BANK_TRANSFER");

    /** the notes of a metered overage as the metering job writes them: the overage report names the networks from them */
    private static final String OVERAGE_NOTES = "Component overage posted for networks  : [Network(id=n-1, name=net-one, status=PROVISIONED, )]";
    private static final String NETSUITE = STANDIN + "/services/rest";

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    private Environment environment;

    // Plain client for the STANDIN server; rest, by contrast, resolves paths against the service's
    // random port.
    protected final RestTemplate standin = new RestTemplate();

    /** whether this run has seeded the catalog: seeding is idempotent and takes seconds, and nothing changes the catalog after */
    private static boolean chargebeeCatalogSeeded;

    @BeforeEach
    void seedChargebeeCatalog() {
        // The flag is static, so it spans every test class in the JVM. It is set only after
        // seeding returns, so a failed seed is tried again by the next test.
        if (!chargebeeCatalogSeeded) {
            ChargebeeCatalog.seed(environment);
            chargebeeCatalogSeeded = true;
        }
    }

    // Every call made through call or callWithHeader carries these headers; refusedWithoutToken
    // shows what the service answers without them.
    protected static HttpHeaders signedIn() {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth("test");
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    // TestRestTemplate returns error statuses as responses instead of throwing, so tests can
    // assert 400, 404 and the like.
    protected <T> ResponseEntity<T> call(HttpMethod method, String path, Object body, Class<T> type) {
        return rest.exchange(path, method, new HttpEntity<>(body, signedIn()), type);
    }

    protected ResponseEntity<Map> call(HttpMethod method, String path, Object body) {
        return call(method, path, body, Map.class);
    }

    protected <T> ResponseEntity<T> callWithHeader(HttpMethod method, String path, Object body, String header, String value, Class<T> type) {
        HttpHeaders headers = signedIn();
        // set replaces any value the header already has, Content-Type and Authorization included.
        headers.set(header, value);
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }

    /** A new billing account of the mode (SelfService, Trial, Enterprise); returns its id. */
    protected String newAccount(String mode) {
        return newAccount(mode, null);
    }

    /** A new billing account of the mode under the parent account (none if null); returns its id. */
    protected String newAccount(String mode, String parentId) {
        // A random attributionId keeps accounts apart across tests and runs. The map is copied
        // into a HashMap because Map.of is immutable and parentId may be added.
        Map<String, Object> command = new HashMap<>(Map.of("attributionId", UUID.randomUUID().toString(), "mode", mode));
        if (parentId != null) {
            command.put("parentId", parentId);
        }
        ResponseEntity<Map> created = call(HttpMethod.POST, "/accounts", command);
        // Checked here so a refused create fails at its cause and not later on a null id.
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        return (String) created.getBody().get("id");
    }

    /** A new contract of the account with the provider, for the product (none if null) in the status; returns its id. */
    protected String newContract(String accountId, String provider, String productId, String status) {
        // A random providerId gives each contract its own customer id.
        Map<String, Object> command = new HashMap<>(Map.of("accountId", accountId, "provider", provider,
                "providerId", "customer-" + UUID.randomUUID(), "status", status));
        if (productId != null) {
            command.put("productId", productId);
        }
        ResponseEntity<Map> created = call(HttpMethod.POST, "/contracts", command);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        return (String) created.getBody().get("id");
    }

    /** The body of a new payment profile of the account (e-mail ada-{accountId}@example.com), paid by CARD or BANK_TRANSFER. */
    protected static Map<String, Object> paymentProfileCommand(String accountId, Map<String, Object> paymentMethod) {
        // Fields go into the JSON body in insertion order. Email, company and label carry the
        // account id, so profiles of different accounts differ.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("firstName", "Ada");
        body.put("lastName", "Lovelace");
        body.put("email", "ada-" + accountId + "@example.com");
        body.put("company", "Analytical " + accountId);
        body.put("phone", "+15550100");
        body.put("paymentMethod", paymentMethod);
        body.put("billingAddress", Map.of("line1", "1 Main St", "city", "San Francisco", "state", "CA", "zipcode", "94105", "country", "US"));
        body.put("site", Map.of("name", "Ada", "label", "ada-" + accountId, "billingAccountId", accountId));
        return body;
    }

    /** A payment profile of the account, paid by CARD or BANK_TRANSFER; returns the profile (Chargebee customer) id. */
    protected String newProfile(String accountId, Map<String, Object> paymentMethod) {
        return (String) call(HttpMethod.POST, "/payment-profiles", paymentProfileCommand(accountId, paymentMethod)).getBody()
                .get("paymentProfileId");
    }

    protected ResponseEntity<Map> createSelfServiceSubscription(String planId, String accountId, String profileId) {
        return call(HttpMethod.POST, "/self-service-subscriptions?planId=" + planId,
                Map.of("billingAccountId", accountId, "paymentProfileId", profileId));
    }

    /** A new self-service account with a card profile and a subscription on the plan; returns the subscription id. */
    protected String newSelfServiceSubscription(String planId) {
        String accountId = newAccount("SelfService");
        // Three calls in order: the account, its card profile, then the subscription, which needs
        // both.
        return (String) createSelfServiceSubscription(planId, accountId, newProfile(accountId, CARD)).getBody().get("subscriptionId");
    }

    /** The body of a new monthly enterprise subscription (SAP-1, PO-1, package cost 25000) with the items, e.g. "network", 3. */
    protected static Map<String, Object> enterpriseSubscriptionCommand(String paidForAccountId, String paidByAccountId, long startDate,
                                                                       Map<String, Integer> items) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("paidForBillingAccountId", paidForAccountId);
        body.put("paidByBillingAccountId", paidByAccountId);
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

    protected ResponseEntity<Map> createEnterpriseSubscription(Map<String, Object> command) {
        return call(HttpMethod.POST, "/enterprise-subscriptions?planId=" + ENTERPRISE, command);
    }

    /** An enterprise subscription that the account (with a payment profile) pays for itself; returns its id. */
    protected String newEnterpriseSubscription(String accountId, long startDate, Map<String, Integer> items) {
        // The same account is both paid for and paying.
        return (String) createEnterpriseSubscription(enterpriseSubscriptionCommand(accountId, accountId, startDate, items))
                .getBody().get("subscriptionId");
    }

    /** An overage subscription (USD) of the enterprise subscription's item, with more of its fields, e.g. "minUsageDays", 2. */
    protected ResponseEntity<Map> createOverageSubscription(String subscriptionId, String item, double pricePerUnit, Map<String, Object> more) {
        // Takes the billing account from the enterprise subscription, at the cost of one extra
        // GET.
        String accountId = (String) call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId, null).getBody().get("billingAccountId");
        Map<String, Object> body = new HashMap<>(more);
        // Added after more, so these four values win over the same keys in more.
        body.putAll(Map.of("billingAccountId", accountId, "subscriptionItem", item, "pricePerUnit", pricePerUnit, "currencyCode", "USD"));
        return call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions", body);
    }

    protected String newOverageSubscription(String subscriptionId, String item, double pricePerUnit, Map<String, Object> more) {
        return (String) createOverageSubscription(subscriptionId, item, pricePerUnit, more).getBody().get("id");
    }

    /** A metered overage of the overage subscription, posted at the time with the notes the metering job writes. */
    protected ResponseEntity<Map> recordOverage(String subscriptionId, String overageSubscriptionId, double quantity, Instant postingDate) {
        // postingDate is sent as Instant.toString gives it: ISO-8601 in UTC with a trailing Z.
        return call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/metered-overages",
                Map.of("overageSubscriptionId", overageSubscriptionId, "meteredQuantity", quantity, "postingDate", postingDate.toString(),
                        "notes", OVERAGE_NOTES));
    }

    /** The contract of a subscription (product): id, accountId, provider, providerId, productId, productName, status, active. */
    protected Map<String, Object> contractOfSubscription(String subscriptionId) {
        // Ids are stored as binary and turned back into UUID strings. queryForMap throws unless
        // exactly one contract has this productId.
        return jdbc.queryForMap("SELECT BIN_TO_UUID(id) AS id, BIN_TO_UUID(accountId) AS accountId, provider, providerId, productId,"
                + " productName, status, active FROM Contract WHERE productId = ?", subscriptionId);
    }

    /** The billing periods of the overage reports kept (not replaced) for the contract of the subscription. */
    protected List<String> keptOverageReports(String subscriptionId) {
        // Rows with deletedAt set have been replaced and are left out.
        return jdbc.queryForList("SELECT r.billingPeriod FROM OverageReport r JOIN Contract c ON c.id = r.contractId "
                + "WHERE c.productId = ? AND r.deletedAt IS NULL", String.class, subscriptionId);
    }

    /** What the Chargebee stand-in holds, e.g. chargebee("/customers/" + id, "customer"). */
    protected Map<String, Object> chargebee(String path, String entry) {
        return (Map<String, Object>) chargebeeGet(path).get(entry);
    }

    /** What the Chargebee stand-in lists, e.g. chargebeeList("/invoices?subscription_id[is]=" + id, "invoice"). */
    protected List<Map<String, Object>> chargebeeList(String path, String entry) {
        // Each entry of list wraps its object under the entry key, e.g. {"invoice": {...}}.
        return ((List<Map<String, Object>>) chargebeeGet(path).get("list")).stream().map(e -> (Map<String, Object>) e.get(entry)).toList();
    }

    /** The line items of the invoices of a list query, e.g. "customer_id[is]=...": "entity id x quantity = amount". */
    protected List<String> invoiceLines(String filter) {
        // One string per line item; the lines of all matching invoices are flattened into one
        // list, in invoice order.
        return chargebeeList("/invoices?" + filter, "invoice").stream()
                .flatMap(invoice -> ((List<Map<String, Object>>) invoice.get("line_items")).stream())
                .map(line -> line.get("entity_id") + " x " + line.get("quantity") + " = " + line.get("amount"))
                .toList();
    }

    private Map<String, Object> chargebeeGet(String path) {
        HttpHeaders headers = new HttpHeaders();
        // Basic credentials as in the seeding: the key as user and an empty password.
        headers.setBasicAuth("test_local_key", "");
        return standin.exchange(STANDIN + "/api/v2" + path, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
    }

    /** Puts a NetSuite record (subscription, customer, priceplan, usage) into the stand-in, with a token of its token endpoint. */
    protected void putNetSuiteRecord(String type, Map<String, Object> record) {
        // A fresh token is fetched for every record, and the token request sends only grant_type.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        HttpHeaders tokenHeaders = new HttpHeaders();
        tokenHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        String token = (String) standin.postForObject(NETSUITE + "/auth/oauth2/v1/token", new HttpEntity<>(form, tokenHeaders), Map.class)
                .get("access_token");
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        standin.postForEntity(NETSUITE + "/record/v1/" + type, new HttpEntity<>(record, headers), Void.class);
    }

    /** A fresh numeric NetSuite record id, as NetSuite gives them. */
    protected static long freshNetSuiteId() {
        // Range 100,000,000 to 1,999,999,999: nine or ten digits, always below Integer.MAX_VALUE
        // (2,147,483,647), so the id also fits an int. It is random, so ids from separate tests
        // rarely collide.
        return ThreadLocalRandom.current().nextLong(100_000_000L, 2_000_000_000L);
    }

    /** A reference to a NetSuite record, e.g. the price plan of a price interval. */
    protected static Map<String, Object> netSuiteReference(Object id) {
        // Ids are sent as strings, e.g. 42 becomes {"id": "42"}.
        return Map.of("id", String.valueOf(id));
    }

    protected static Map<String, Object> netSuiteReference(Object id, String refName) {
        return Map.of("id", String.valueOf(id), "refName", refName);
    }

    /** Noon (UTC) of the day in epoch milliseconds, e.g. the lastDayOfMonthEpochMs of an invoicing run. */
    protected static long epochMsAtNoon(LocalDate day) {
        // Noon UTC falls on the same calendar day at every offset from UTC−12 to UTC+11, so the
        // day does not shift when it is read in another zone.
        return day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** lets a scheduled job run now: ShedLock keeps it locked for some minutes after each run (table SchedulerLock) */
    protected void releaseLock(String taskName) {
        // Setting lockUntil back to lockedAt leaves the lock already expired, so the next trigger
        // may run. If the task has no row, nothing changes.
        jdbc.update("UPDATE SchedulerLock SET lockUntil = lockedAt WHERE taskName = ?", taskName);
    }
}
