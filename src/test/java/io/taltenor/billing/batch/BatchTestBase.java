package io.taltenor.billing.batch;

import io.taltenor.billing.ChargebeeCatalog;
import io.taltenor.billing.ServiceTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Fixtures of the Spring Batch tests: a seeded Chargebee catalog, and accounts, payment profiles, subscriptions and overages
 * made through the service's own endpoints; the runs read back from the BATCH_ tables and /process-executions.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class BatchTestBase extends ServiceTest {

    @Autowired
    Environment environment;

    @BeforeEach
    void seedCatalog() {
        ChargebeeCatalog.seed(environment);
    }

    String newAccount(String mode) {
        return (String) call(HttpMethod.POST, "/accounts", Map.of("attributionId", UUID.randomUUID(), "mode", mode)).getBody().get("id");
    }

    String newProfile(String accountId) {
        return (String) call(HttpMethod.POST, "/payment-profiles", Map.of("firstName", "Ada", "lastName", "Byron",
                "email", "ada-" + accountId + "@example.com", "company", "Acme " + accountId, "phone", "555-0100",
                "paymentMethod", Map.of("offlinePaymentMethod", "BANK_TRANSFER"),
                "billingAddress", Map.of("line1", "1 Main St", "city", "Springfield", "state", "CA", "zipcode", "94000", "country", "US"),
                "site", Map.of("name", "acme", "label", "acme-" + accountId, "billingAccountId", accountId))).getBody().get("paymentProfileId");
    }

    /** A Teams (Taltenor-Freemium) subscription of a new self-service account, with one billable network or none. */
    String newTeamsSubscription(String accountId, boolean withNetwork) {
        String subscriptionId = (String) call(HttpMethod.POST, "/self-service-subscriptions?planId=Taltenor-Freemium",
                Map.of("billingAccountId", accountId, "paymentProfileId", newProfile(accountId))).getBody().get("subscriptionId");
        if (withNetwork) {
            call(HttpMethod.POST, "/billable-resources?subscriptionId=" + subscriptionId,
                    Map.of("resourceType", "NETWORK", "resourceId", UUID.randomUUID().toString()));
        }
        return subscriptionId;
    }

    static Map<String, Object> enterpriseSubscription(String accountId, long startDate) {
        return Map.of("planId", "Taltenor-Enterprise", "paidForBillingAccountId", accountId, "paidByBillingAccountId", accountId,
                "billingFrequency", "MONTHLY", "currencyCode", "USD", "sapAccountId", "SAP-1", "packageCost", 1000,
                "startDate", startDate, "billingCycle", "FOREVER", "subscriptionItems", Map.of("endpoint", 10));
    }

    String newEnterpriseSubscription(String accountId, long startDate) {
        newProfile(accountId);
        return (String) call(HttpMethod.POST, "/enterprise-subscriptions?planId=Taltenor-Enterprise",
                enterpriseSubscription(accountId, startDate)).getBody().get("subscriptionId");
    }

    String newEndpointOverageSubscription(String subscriptionId, String accountId) {
        return (String) call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions",
                Map.of("billingAccountId", accountId, "subscriptionItem", "endpoint", "pricePerUnit", 2.5, "currencyCode", "USD"))
                .getBody().get("id");
    }

    void overage(String subscriptionId, String overageSubscriptionId, double quantity, String postingDate) {
        call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/metered-overages",
                Map.of("overageSubscriptionId", overageSubscriptionId, "meteredQuantity", quantity, "postingDate", postingDate,
                        "notes", "Component overage posted for networks  : [Network(id=n-1, name=net-one, status=PROVISIONED, )]"));
    }

    String contractIdOf(String subscriptionId) {
        return jdbc.queryForObject("SELECT LOWER(INSERT(INSERT(INSERT(INSERT(HEX(id), 9, 0, '-'), 14, 0, '-'), 19, 0, '-'), 24, 0, '-')) "
                + "FROM Contract WHERE productId = ?", String.class, subscriptionId);
    }

    Map<String, Object> contractOf(String subscriptionId) {
        return jdbc.queryForMap("SELECT productName, status, active FROM Contract WHERE productId = ?", subscriptionId);
    }

    /** The contracts of the account, oldest first. */
    List<Map<String, Object>> contractsOf(String accountId) {
        return jdbc.queryForList("SELECT productId, productName, status, active, "
                + "(SELECT COUNT(*) FROM BillableResource r WHERE r.contractId = c.id) resources "
                + "FROM Contract c WHERE accountId = UNHEX(REPLACE(?, '-', '')) ORDER BY createdAt, status", accountId);
    }

    /** The executions of a job run with the given job parameter, oldest first: id, instance id, status. */
    List<Map<String, Object>> executions(String jobName, String parameter, String value) {
        return jdbc.queryForList("SELECT e.JOB_EXECUTION_ID id, e.JOB_INSTANCE_ID instance, e.STATUS status FROM BATCH_JOB_EXECUTION e "
                + "JOIN BATCH_JOB_INSTANCE i ON i.JOB_INSTANCE_ID = e.JOB_INSTANCE_ID "
                + "JOIN BATCH_JOB_EXECUTION_PARAMS p ON p.JOB_EXECUTION_ID = e.JOB_EXECUTION_ID "
                + "WHERE i.JOB_NAME = ? AND p.PARAMETER_NAME = ? AND p.PARAMETER_VALUE = ? ORDER BY e.JOB_EXECUTION_ID", jobName, parameter, value);
    }

    /** The steps run by an execution: name -> exit code. */
    List<String> stepsRun(Object executionId) {
        return jdbc.queryForList("SELECT CONCAT(STEP_NAME, '=', EXIT_CODE) FROM BATCH_STEP_EXECUTION WHERE JOB_EXECUTION_ID = ? "
                + "ORDER BY STEP_EXECUTION_ID", String.class, executionId);
    }

    /** What the Chargebee stand-in holds, e.g. chargebee("/subscriptions/" + id, "subscription"). */
    Map<String, Object> chargebee(String path, String entry) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("test_local_key", "");
        return (Map<String, Object>) standin.exchange(STANDIN + "/api/v2" + path, HttpMethod.GET, new HttpEntity<>(headers), Map.class)
                .getBody().get(entry);
    }

    /** The invoice lines the Chargebee stand-in holds for a customer: "entity id x quantity = amount". */
    List<String> invoiceLines(String customerId) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("test_local_key", "");
        List<Map> invoices = (List<Map>) standin.exchange(STANDIN + "/api/v2/invoices?customer_id[is]={id}", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class, customerId).getBody().get("list");
        return invoices.stream().flatMap(entry -> ((List<Map>) ((Map) entry.get("invoice")).get("line_items")).stream())
                .map(line -> line.get("entity_id") + " x " + line.get("quantity") + " = " + line.get("amount"))
                .toList();
    }
}
