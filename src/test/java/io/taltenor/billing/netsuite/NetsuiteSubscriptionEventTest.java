/*
 * Exercises the subscription-event endpoint: event() builds the JSON body, and each test then
 * reads the effects back through the contracts, billable-resources and accounts HTTP APIs, and
 * through SubscriptionCache and the entitlement tables with jdbc. Every test makes its own ids
 * with UUID.randomUUID or freshNetSuiteId, so rows left by other tests never match its queries.
 * Only the first test writes NetSuite price plan and subscription records; the other three send
 * events for ids that have none.
 */
package io.taltenor.billing.netsuite;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import io.taltenor.billing.ServiceTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * POST /suite-billing-subscription-events: NetSuite subscription events link the subscription to its billing account.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class NetsuiteSubscriptionEventTest extends ServiceTest {

    @Test
    void createEventLinksTheSubscriptionToTheBillingAccount() {
        // A self-service account with an active Chargebee contract; a successful create event is
        // expected to replace that contract and switch the account to Enterprise.
        String accountId = newAccount("SelfService");
        String chargebeeSubscription = "cb-" + UUID.randomUUID();
        newContract(accountId, "CHARGEBEE", chargebeeSubscription, "ACTIVE_SUBSCRIPTION");
        // The resource hangs on the Chargebee subscription now; the check after the event expects
        // it on the new SuiteBilling contract.
        String networkGroup = billableResource(chargebeeSubscription);
        long subscriptionId = freshNetSuiteId();
        long pricePlanId = freshNetSuiteId();
        // Two tiers, from 0 at price 0 and from 10 at price 5; they come back as the ENTITLEMENT
        // and OVERAGE rows checked at the end.
        putNetSuiteRecord("priceplan", Map.of("id", String.valueOf(pricePlanId), "pricePlanType", netSuiteReference(2, "Tiered"),
                "priceTiers", Map.of("items", List.of(Map.of("fromVal", 0, "value", 0), Map.of("fromVal", 10, "value", 5)))));
        putNetSuiteRecord("subscription", Map.of("id", String.valueOf(subscriptionId),
                "subscriptionLine", Map.of("items", List.of(Map.of("lineNumber", 1, "subscriptionLineType", netSuiteReference(3, "Usage")))),
                "priceInterval", Map.of("items", List.of(Map.of("lineNumber", 1, "item", netSuiteReference(91, "Taltenor Networks"),
                        "priceplan", netSuiteReference(pricePlanId))))));

        // A null change order action keeps the changeOrderAction key out of the body.
        ResponseEntity<String> response = event("create", "subscriptionchangeorder", subscriptionId, accountId, "ACTIVE", null);

        assertThat(response.getBody()).isEqualTo("Success");
        List<Map> contracts = contracts(accountId);
        // The Chargebee contract is kept but inactive as CANCELLED_FOR_UPGRADE; the new contract's
        // productId is the NetSuite id as a string.
        assertThat(contracts).extracting(c -> c.get("provider"), c -> c.get("productId"), c -> c.get("status"), c -> c.get("active"))
                .containsExactlyInAnyOrder(
                        tuple("CHARGEBEE", chargebeeSubscription, "CANCELLED_FOR_UPGRADE", false),
                        tuple("SUITEBILLING", String.valueOf(subscriptionId), "ACTIVE_SUBSCRIPTION", true));
        // orElseThrow fails the test if no SUITEBILLING contract was made, before the resource
        // check runs.
        String suiteBillingContract = contracts.stream().filter(c -> c.get("provider").equals("SUITEBILLING"))
                .map(c -> (String) c.get("id")).findFirst().orElseThrow();
        assertThat(call(HttpMethod.GET, "/billable-resources?resourceId=" + networkGroup, null, List.class).getBody())
                .extracting(r -> ((Map) r).get("contractId")).containsExactly(suiteBillingContract);
        assertThat(call(HttpMethod.GET, "/accounts/" + accountId, null).getBody()).containsEntry("billingMode", "Enterprise");
        assertThat(cached(subscriptionId)).isEqualTo(1);
        // Ordering by minQuantity puts the 0 tier first, so ENTITLEMENT at 0 precedes OVERAGE at
        // 5; the price is compared by its int value, whatever numeric type the driver returns.
        assertThat(jdbc.queryForList("SELECT e.subscriptionLineItem, t.tierType, t.price FROM SubscriptionEntitlement e "
                + "JOIN SubscriptionEntitlementTier t ON t.entitlementPlanId = e.id WHERE e.productId = ? ORDER BY t.minQuantity",
                String.valueOf(subscriptionId)))
                .extracting(r -> r.get("subscriptionLineItem"), r -> r.get("tierType"), r -> ((Number) r.get("price")).intValue())
                .containsExactly(tuple("Taltenor Networks", "ENTITLEMENT", 0), tuple("Taltenor Networks", "OVERAGE", 5));
    }

    @Test
    void eventForAnUnknownBillingAccountLinksNothing() {
        long subscriptionId = freshNetSuiteId();
        // A random UUID that no account was created with.
        String unknownAccount = UUID.randomUUID().toString();

        ResponseEntity<String> response = event("create", "subscriptionchangeorder", subscriptionId, unknownAccount, "ACTIVE", null);

        // The endpoint answers 200 even when it links nothing; the failure is only in the body
        // text.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).startsWith("MOP billing account not found.").endsWith(unknownAccount);
        // Neither a cache row nor a contract may be written for the unknown account.
        assertThat(cached(subscriptionId)).isZero();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM Contract WHERE productId = ?", Integer.class,
                String.valueOf(subscriptionId))).isZero();
    }

    @Test
    void closeOrTerminateEventIsOnlyLogged() {
        String accountId = newAccount("SelfService");
        String chargebeeSubscription = "cb-" + UUID.randomUUID();
        newContract(accountId, "CHARGEBEE", chargebeeSubscription, "ACTIVE_SUBSCRIPTION");
        long subscriptionId = freshNetSuiteId();

        // A CLOSE change order and, below, a TERMINATED edit both answer "Success" without
        // changing anything.
        assertThat(event("create", "subscriptionchangeorder", subscriptionId, accountId, "ACTIVE", "CLOSE").getBody())
                .isEqualTo("Success");
        assertThat(event("edit", "subscription", subscriptionId, accountId, "TERMINATED", null).getBody())
                .isEqualTo("Success");

        // containsExactly also proves that no second contract was added.
        assertThat(contracts(accountId)).extracting(c -> c.get("provider"), c -> c.get("status"), c -> c.get("active"))
                .containsExactly(tuple("CHARGEBEE", "ACTIVE_SUBSCRIPTION", true));
        assertThat(call(HttpMethod.GET, "/accounts/" + accountId, null).getBody()).containsEntry("billingMode", "SelfService");
        assertThat(cached(subscriptionId)).isZero();
    }

    @Test
    void newSubscriptionOnAnAccountWithASuiteBillingContractIsPendingActivation() {
        String accountId = newAccount("SelfService");
        long activeSubscriptionId = freshNetSuiteId();
        // The account is still in SelfService mode but already holds an active SUITEBILLING
        // contract.
        newContract(accountId, "SUITEBILLING", String.valueOf(activeSubscriptionId), "ACTIVE_SUBSCRIPTION");
        String networkGroup = billableResource(String.valueOf(activeSubscriptionId));
        long subscriptionId = freshNetSuiteId();

        // The new subscription arrives as PENDING_ACTIVATION; the contract below shows it as
        // PENDING_FOR_ACTIVATION.
        assertThat(event("create", "subscriptionchangeorder", subscriptionId, accountId, "PENDING_ACTIVATION", null).getBody())
                .isEqualTo("Success");
        // a pending subscription counts as active: a later edit event only refreshes the cache
        assertThat(event("edit", "subscription", subscriptionId, accountId, "PENDING_ACTIVATION", null).getBody())
                .isEqualTo("Success");

        List<Map> contracts = contracts(accountId);
        // Unlike the first test, the earlier contract stays active beside the new one.
        assertThat(contracts).extracting(c -> c.get("productId"), c -> c.get("status"), c -> c.get("active"))
                .containsExactlyInAnyOrder(
                        tuple(String.valueOf(activeSubscriptionId), "ACTIVE_SUBSCRIPTION", true),
                        tuple(String.valueOf(subscriptionId), "PENDING_FOR_ACTIVATION", true));
        // The resource now lists every contract of the account, the old and the new.
        assertThat(call(HttpMethod.GET, "/billable-resources?resourceId=" + networkGroup, null, List.class).getBody())
                .extracting(r -> ((Map) r).get("contractId"))
                .containsExactlyInAnyOrderElementsOf(contracts.stream().map(c -> c.get("id")).toList());
        // The cached JSON carries the edit action, so the later event's payload is the one kept.
        assertThat(jdbc.queryForObject("SELECT subscription FROM SubscriptionCache WHERE subscriptionId = ?", String.class,
                String.valueOf(subscriptionId))).contains("\"action\":\"edit\"");
    }

    // billingAccountId is the subscription id plus one as a string (subscription 500 gives "501"),
    // and nfSubscriptionId carries the billing account id.
    private ResponseEntity<String> event(String action, String recordType, long subscriptionId, String accountId,
                                         String status, String changeOrderAction) {
        // Copied into a HashMap because a Map.of result can't take the put below.
        Map<String, Object> subscription = new HashMap<>(Map.of("recordType", recordType, "id", subscriptionId,
                "nfSubscriptionId", accountId, "billingAccountId", String.valueOf(subscriptionId + 1),
                "billingSubscriptionStatus", status));
        // Map.of rejects null values, so the key is added only when an action is given.
        if (changeOrderAction != null) {
            subscription.put("changeOrderAction", changeOrderAction);
        }
        return call(HttpMethod.POST, "/suite-billing-subscription-events",
                Map.of("action", action, "subscription", subscription), String.class);
    }

    // Posts a NETWORK_GROUP resource with a random id under the subscription and returns that id
    // for the later resourceId lookups.
    private String billableResource(String subscriptionId) {
        String networkGroup = UUID.randomUUID().toString();
        call(HttpMethod.POST, "/billable-resources?subscriptionId=" + subscriptionId,
                Map.of("resourceType", "NETWORK_GROUP", "resourceId", networkGroup));
        return networkGroup;
    }

    private List<Map> contracts(String accountId) {
        return call(HttpMethod.GET, "/contracts?accountId=" + accountId, null, List.class).getBody();
    }

    // Subscription ids are stored as strings, so the long is converted before the count.
    private int cached(long subscriptionId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM SubscriptionCache WHERE subscriptionId = ?", Integer.class,
                String.valueOf(subscriptionId));
    }
}
