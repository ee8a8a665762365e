/*
 * Tests the overage-subscription REST endpoints nested under an enterprise subscription, checking
 * both the JSON responses and the rows left in the OverageSubscription and Contract tables. Each
 * test builds its own subscription through newSubscription, then adds overage subscriptions
 * through createOverageSubscription, which returns the whole response, or newOverageSubscription,
 * which returns only the new id. The API reports status as ACTIVE or CANCELLED, while the table
 * stores an integer that the tests expect to be 1 when active and 0 after cancelling. Response ids
 * are dashed UUID strings, so every query strips the dashes and applies UNHEX to match the binary
 * id column.
 */
package io.taltenor.billing.enterprise;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * /enterprise-subscriptions/{subscriptionId}/overage-subscriptions: create, read, list, patch pricing, put status.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class OverageSubscriptionTest extends EnterpriseTestBase {

    // Two pricing tiers shared by the create and patch tests: the first runs from 0 to 10 with a
    // rangeEnd, the second starts at 11 with no rangeEnd. The tests expect the tiers back in the
    // same order, by unitPrice 20.0 then 30.0, or by rangeStart 0 then 11.
    static final List<Map<String, Object>> VOLUME_PRICING = List.of(
            Map.of("rangeStart", 0, "rangeEnd", 10, "unitQuantity", 5, "unitPrice", 20.0),
            Map.of("rangeStart", 11, "unitQuantity", 10, "unitPrice", 30.0));

    @Test
    void createKeepsAnActiveOverageSubscriptionUnderTheSubscriptionsContract() {
        String subscriptionId = newSubscription();

        ResponseEntity<Map> created = createOverageSubscription(subscriptionId, "network", 2.5,
                Map.of("minUsageDays", 2, "volumePricing", VOLUME_PRICING));

        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(created.getBody()).containsEntry("subscriptionItem", "network").containsEntry("pricePerUnit", 2.5)
                .containsEntry("minUsageDays", 2).containsEntry("status", "ACTIVE");
        assertThat((List<Map>) created.getBody().get("volumePricing")).extracting(p -> p.get("unitPrice")).containsExactly(20.0, 30.0);
        // The overage row points to a contract through contractId, and that contract's productId
        // holds the enterprise subscription id, which is how the new row is tied to the
        // subscription in the path.
        Map<String, Object> row = jdbc.queryForMap("SELECT c.productId, o.status FROM OverageSubscription o JOIN Contract c ON c.id = o.contractId"
                + " WHERE o.id = UNHEX(REPLACE(?, '-', ''))", created.getBody().get("id"));
        // A stored status of 1 is what the response reports as ACTIVE.
        assertThat(row).containsEntry("productId", subscriptionId).containsEntry("status", 1);
    }

    @Test
    void readsAnOverageSubscription() {
        String subscriptionId = newSubscription();
        // Extra fields such as entitledQuantity go in the last map and are expected back unchanged
        // on read.
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "endpoint", 1.5, Map.of("entitledQuantity", 100));

        ResponseEntity<Map> read = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions/"
                + overageSubscriptionId, null);

        assertThat(read.getBody()).containsEntry("id", overageSubscriptionId).containsEntry("subscriptionItem", "endpoint")
                .containsEntry("entitledQuantity", 100).containsEntry("status", "ACTIVE");
    }

    @Test
    void listsTheOverageSubscriptionsOfTheSubscription() {
        String subscriptionId = newSubscription();
        String network = newOverageSubscription(subscriptionId, "network", 2.5, Map.of());
        String dataGb = newOverageSubscription(subscriptionId, "dataGb", 0.5, Map.of());

        // The list endpoint returns a JSON array, so this call asks for List.class rather than the
        // Map used by the other calls.
        List<Map> listed = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions", null, List.class)
                .getBody();

        // Only the ids are compared, and in any order, so the test does not depend on how the
        // endpoint sorts.
        assertThat(listed).extracting(s -> s.get("id")).containsExactlyInAnyOrder(network, dataGb);
    }

    @Test
    void patchChangesTheGivenPricingAndKeepsTheRest() {
        String subscriptionId = newSubscription();
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "network", 2.5, Map.of("minUsageDays", 2));

        ResponseEntity<Map> patched = call(HttpMethod.PATCH, "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions/"
                + overageSubscriptionId, Map.of("pricePerUnit", 3.0, "volumePricing", VOLUME_PRICING));

        assertThat(patched.getStatusCode()).isEqualTo(HttpStatus.OK);
        // minUsageDays is absent from the patch body yet stays 2, so fields the patch does not
        // name keep their stored values.
        assertThat(patched.getBody()).containsEntry("pricePerUnit", 3.0).containsEntry("minUsageDays", 2).containsEntry("currencyCode", "USD")
                .containsEntry("status", "ACTIVE");
        assertThat((List<Map>) patched.getBody().get("volumePricing")).extracting(p -> p.get("rangeStart")).containsExactly(0, 11);
    }

    @Test
    void putCancelsAndReactivatesAnOverageSubscription() {
        String subscriptionId = newSubscription();
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "network", 2.5, Map.of());
        String path = "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions/" + overageSubscriptionId;

        // The status is sent in lower case and comes back as CANCELLED, and the stored column then
        // drops to 0.
        assertThat(call(HttpMethod.PUT, path, Map.of("status", "cancelled")).getBody()).containsEntry("status", "CANCELLED");
        assertThat(jdbc.queryForObject("SELECT status FROM OverageSubscription WHERE id = UNHEX(REPLACE(?, '-', ''))", Integer.class,
                overageSubscriptionId)).isZero();
        // After cancelling, a read still finds the row and reports it as CANCELLED rather than
        // answering not found.
        assertThat(call(HttpMethod.GET, path, null).getBody()).containsEntry("status", "CANCELLED");

        // A second PUT with ACTIVE brings the cancelled overage subscription back, so the status
        // change works in both directions.
        assertThat(call(HttpMethod.PUT, path, Map.of("status", "ACTIVE")).getBody()).containsEntry("status", "ACTIVE");
    }

    @Test
    void anOverageSubscriptionOfAnotherSubscriptionIsNotFound() {
        String subscriptionId = newSubscription();
        // The overage subscription belongs to a second, freshly created subscription, while the
        // path uses the first one's id.
        String otherOverageSubscription = newOverageSubscription(newSubscription(), "network", 2.5, Map.of());
        String path = "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions/" + otherOverageSubscription;

        assertThat(call(HttpMethod.GET, path, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.PATCH, path, Map.of("pricePerUnit", 9.0)).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.PUT, path, Map.of("status", "CANCELLED")).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // The row keeps price 2.5 and status 1, so the refused PATCH and PUT wrote nothing.
        assertThat(jdbc.queryForMap("SELECT pricePerUnit, status FROM OverageSubscription WHERE id = UNHEX(REPLACE(?, '-', ''))",
                otherOverageSubscription)).containsEntry("pricePerUnit", 2.5).containsEntry("status", 1);
    }

    @Test
    void aSecondActiveOverageSubscriptionOfTheSameItemIsRefused() {
        String subscriptionId = newSubscription();
        newOverageSubscription(subscriptionId, "network", 2.5, Map.of());

        // Same subscription and same item as the active one created above; only the price differs.
        ResponseEntity<Map> refused = createOverageSubscription(subscriptionId, "network", 3.0, Map.of());

        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // Exactly one row remains for the subscription, so the refused create stored nothing.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM OverageSubscription o JOIN Contract c ON c.id = o.contractId WHERE c.productId = ?",
                Integer.class, subscriptionId)).isEqualTo(1);
    }
}
