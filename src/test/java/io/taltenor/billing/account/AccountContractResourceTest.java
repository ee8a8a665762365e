/*
 * Exercises the account, contract and billable-resource endpoints end to end through the inherited
 * call helper, then checks each outcome twice: in the JSON body and directly in the database
 * through jdbc. Tests that need data build it with newAccount and newContract, and use random
 * UUIDs for subscriptions and resources, so the filters by subscription or resource id cannot
 * match rows of other tests. Ids are UUID strings while the columns are compared after UNHEX, so
 * every SQL check strips the dashes first with UNHEX(REPLACE(?, '-', '')). Refused requests are
 * checked by status and by a substring of one entry of the errors list through assertRefused.
 */
package io.taltenor.billing.account;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.ServiceTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Accounts, contracts and billable resources through /accounts, /contracts and /billable-resources.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class AccountContractResourceTest extends ServiceTest {

    @Test
    void accountsAreCreatedReadFoundAndUpdated() {
        // The two-argument newAccount makes the second account a child of the first, which the
        // parentId filter below relies on.
        String parent = newAccount("Enterprise");
        String child = newAccount("SelfService", parent);

        Map read = call(HttpMethod.GET, "/accounts/" + child, null).getBody();
        assertThat(read).containsEntry("parentId", parent).containsEntry("billingMode", "SelfService").containsEntry("active", true);

        // Filtering by parentId and billingMode together must return exactly the child and not the
        // parent, which has no such parent and another mode.
        List<Map> found = call(HttpMethod.GET, "/accounts?parentId=" + parent + "&billingMode=SelfService", null, List.class).getBody();
        assertThat(found).extracting(a -> a.get("id")).containsExactly(child);
        // The attributionId is taken from the read body because the test never sets it; the same
        // query is reused with a createdAfter far in the future to prove the date filter can empty
        // the result.
        String byAttribution = "/accounts?attributionId=" + read.get("attributionId");
        found = call(HttpMethod.GET, byAttribution, null, List.class).getBody();
        assertThat(found).extracting(a -> a.get("id")).containsExactly(child);
        assertThat(call(HttpMethod.GET, byAttribution + "&createdAfter=2099-01-01 00:00:00", null, List.class).getBody()).isEmpty();

        // active is sent as the text "false" yet comes back as a JSON boolean, so the endpoint
        // converts it.
        ResponseEntity<Map> updated = call(HttpMethod.PUT, "/accounts/" + child,
                Map.of("billingMode", "Enterprise", "trialExpiresOn", "2031-01-01T00:00:00Z", "active", "false"));
        assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(updated.getBody()).containsEntry("billingMode", "Enterprise").containsEntry("active", false)
                .containsEntry("trialExpiresOn", "2031-01-01T00:00:00Z");
        // Reading the row back proves the update was stored and not only echoed in the response.
        assertThat(jdbc.queryForMap("SELECT billingMode, active FROM Account WHERE id = UNHEX(REPLACE(?, '-', ''))", child))
                .containsEntry("billingMode", "Enterprise").containsEntry("active", false);
    }

    @Test
    void contractsAreCreatedReadFoundUpdatedAndDeactivated() {
        String account = newAccount("Enterprise");
        // A random subscription id keeps the productId filter and the later billable-resources
        // lookup limited to this contract.
        String subscription = "sub-" + UUID.randomUUID();
        String contract = newContract(account, "CHARGEBEE", subscription, "ACTIVE_SUBSCRIPTION");

        assertThat(call(HttpMethod.GET, "/contracts/" + contract, null).getBody())
                .containsEntry("accountId", account).containsEntry("productId", subscription).containsEntry("active", true);
        List<Map> found = call(HttpMethod.GET, "/contracts?accountId=" + account + "&productId=" + subscription, null, List.class).getBody();
        assertThat(found).extracting(c -> c.get("id")).containsExactly(contract);

        // Fields not sent keep their values: productId is absent from the PUT body and still comes
        // back unchanged.
        assertThat(call(HttpMethod.PUT, "/contracts/" + contract, Map.of("productName", "plan-b", "status", "PENDING_FOR_ACTIVATION")).getBody())
                .containsEntry("productName", "plan-b").containsEntry("status", "PENDING_FOR_ACTIVATION").containsEntry("productId", subscription);

        // PATCH takes a contractState and reflects it in the active flag, which the next line
        // confirms in the stored row.
        assertThat(call(HttpMethod.PATCH, "/contracts/" + contract, Map.of("contractState", "INACTIVE")).getBody()).containsEntry("active", false);
        assertThat(jdbc.queryForObject("SELECT active FROM Contract WHERE id = UNHEX(REPLACE(?, '-', ''))", Boolean.class, contract)).isFalse();
        // an inactive contract no longer takes billable resources of its subscription
        assertThat(call(HttpMethod.GET, "/billable-resources?subscriptionId=" + subscription, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        // Reactivating shows the state switch works in both directions.
        assertThat(call(HttpMethod.PATCH, "/contracts/" + contract, Map.of("contractState", "ACTIVE")).getBody()).containsEntry("active", true);
    }

    @Test
    void billableResourcesAreCreatedReadFoundUpdatedAndDeleted() {
        String account = newAccount("SelfService");
        String subscription = "sub-" + UUID.randomUUID();
        String contract = newContract(account, "CHARGEBEE", subscription, "ACTIVE_SUBSCRIPTION");
        String network = UUID.randomUUID().toString();
        // Resources are attached by subscriptionId; the contractId in the first result shows the
        // service resolved it to this contract.
        Map first = call(HttpMethod.POST, "/billable-resources?subscriptionId=" + subscription,
                Map.of("resourceType", "NETWORK", "resourceId", network)).getBody();
        Map second = call(HttpMethod.POST, "/billable-resources?subscriptionId=" + subscription,
                Map.of("resourceType", "NETWORK_GROUP", "resourceId", UUID.randomUUID().toString())).getBody();
        assertThat(first).containsEntry("contractId", contract).containsEntry("active", true);

        // A single read must equal, entry for entry, the body returned at creation.
        assertThat(call(HttpMethod.GET, "/billable-resources/" + first.get("id"), null).getBody()).isEqualTo(first);
        assertThat(call(HttpMethod.GET, "/billable-resources?subscriptionId=" + subscription, null, List.class).getBody())
                .extracting(r -> ((Map) r).get("id")).containsExactlyInAnyOrder(first.get("id"), second.get("id"));
        assertThat(call(HttpMethod.GET, "/billable-resources?resourceId=" + network, null, List.class).getBody())
                .extracting(r -> ((Map) r).get("id")).containsExactly(first.get("id"));
        // With expand=true resources are listed by billing account, and each carries the whole
        // contract object under contract in place of contractId.
        List<Map> expanded = call(HttpMethod.GET, "/billable-resources?billingAccountId=" + account + "&expand=true", null, List.class).getBody();
        assertThat(expanded).hasSize(2).allSatisfy(r -> assertThat(r).doesNotContainKey("contractId")
                .extractingByKey("contract").extracting("id").isEqualTo(contract));

        assertThat(call(HttpMethod.PUT, "/billable-resources/" + first.get("id"), Map.of("active", false)).getBody()).containsEntry("active", false);

        // DELETE answers 202 Accepted; the query below then finds a single row for the contract,
        // the first resource set inactive by the PUT, so the deleted one no longer appears.
        assertThat(call(HttpMethod.DELETE, "/billable-resources/" + second.get("id"), null).getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        assertThat(jdbc.queryForList("SELECT active FROM BillableResource WHERE contractId = UNHEX(REPLACE(?, '-', ''))", Boolean.class, contract))
                .containsExactly(false);
    }

    @Test
    void contractStatusFollowsProviderIdAndProductId() {
        String account = newAccount("Enterprise");

        // Without a status the service derives one: providerId with productId gives
        // ACTIVE_SUBSCRIPTION, providerId alone gives NO_SUBSCRIPTION with productId as an empty
        // string, and neither gives INITIALISING with an empty providerId.
        assertThat(postContract(Map.of("accountId", account, "provider", "CHARGEBEE", "providerId", "cus", "productId", "sub")))
                .containsEntry("status", "ACTIVE_SUBSCRIPTION");
        assertThat(postContract(Map.of("accountId", account, "provider", "CHARGEBEE", "providerId", "cus")))
                .containsEntry("status", "NO_SUBSCRIPTION").containsEntry("productId", "");
        assertThat(postContract(Map.of("accountId", account, "provider", "SUITEBILLING")))
                .containsEntry("status", "INITIALISING").containsEntry("providerId", "");
        // An explicit status is kept even though providerId and productId would derive
        // ACTIVE_SUBSCRIPTION.
        assertThat(postContract(Map.of("accountId", account, "provider", "CHARGEBEE", "providerId", "cus", "productId", "sub", "status", "SUSPENDED_REASON_UNKNOWN")))
                .containsEntry("status", "SUSPENDED_REASON_UNKNOWN");
    }

    @Test
    void accountParentIsChecked() {
        // first is the parent of second, and third stands alone so it can later become second's
        // new parent.
        String first = newAccount("Enterprise");
        String second = newAccount("Enterprise", first);
        String third = newAccount("Enterprise");

        // A parentId that names no account is refused on creation.
        assertRefused(call(HttpMethod.POST, "/accounts", Map.of("parentId", UUID.randomUUID().toString(),
                "attributionId", UUID.randomUUID().toString(), "mode", "Enterprise")), "Invalid parentId property");
        assertRefused(call(HttpMethod.PUT, "/accounts/" + second, Map.of("parentId", second)), "An account cannot be its own parent.");
        // first is already second's parent, so making second the parent of first would close a
        // loop.
        assertRefused(call(HttpMethod.PUT, "/accounts/" + first, Map.of("parentId", second)), "Circular reference detected!");

        // once second has moved under third, first may go under second; what second left behind no longer counts
        assertThat(call(HttpMethod.PUT, "/accounts/" + second, Map.of("parentId", third)).getBody()).containsEntry("parentId", third);
        assertThat(call(HttpMethod.PUT, "/accounts/" + first, Map.of("parentId", second)).getBody()).containsEntry("parentId", second);
        String fourth = newAccount("Enterprise", second);
        // fourth sits under second, which sits under third, so it has two ancestors; exactly two
        // live hierarchy rows are expected, each naming third as root, compared as lowercase hex
        // without dashes to match LOWER(HEX(...)).
        assertThat(jdbc.queryForList("SELECT LOWER(HEX(rootAccountId)) FROM AccountHierarchy"
                + " WHERE childAccountId = UNHEX(REPLACE(?, '-', '')) AND deletedAt IS NULL", String.class, fourth))
                .containsOnly(third.replace("-", "")).hasSize(2);
    }

    @Test
    void refusedWithoutToken() {
        String account = newAccount("Enterprise");
        String subscription = "sub-" + UUID.randomUUID();
        newContract(account, "CHARGEBEE", subscription, "ACTIVE_SUBSCRIPTION");
        // Headers with only a content type and no credentials, sent through rest directly instead
        // of call.
        HttpHeaders anonymous = new HttpHeaders();
        anonymous.setContentType(MediaType.APPLICATION_JSON);

        // A read without credentials gets 401, while the writes and the resource lookup below get
        // 403.
        assertThat(rest.exchange("/accounts/" + account, HttpMethod.GET, new HttpEntity<>(anonymous), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(rest.exchange("/accounts", HttpMethod.POST, new HttpEntity<>(Map.of("attributionId", UUID.randomUUID(), "mode", "Enterprise"),
                anonymous), Map.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(rest.exchange("/contracts", HttpMethod.POST, new HttpEntity<>(Map.of("accountId", account, "provider", "CHARGEBEE"),
                anonymous), Map.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(rest.exchange("/billable-resources?subscriptionId=" + subscription, HttpMethod.GET, new HttpEntity<>(anonymous), Map.class)
                .getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // The refused POST must not have added a contract: only the one from newContract remains.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM Contract WHERE accountId = UNHEX(REPLACE(?, '-', ''))", Integer.class, account))
                .isEqualTo(1);
    }

    @Test
    void unknownIdsAreNotFound() {
        String unknown = UUID.randomUUID().toString();

        assertThat(call(HttpMethod.GET, "/accounts/" + unknown, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.PUT, "/accounts/" + unknown, Map.of("active", "false")).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.GET, "/billable-resources/" + unknown, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // Filtered lookups by an unknown resource or subscription answer 404 instead of an empty
        // list.
        assertThat(call(HttpMethod.GET, "/billable-resources?resourceId=" + unknown, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.GET, "/billable-resources?subscriptionId=" + unknown, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // An unknown accountId on a new contract is a validation error, 400, not 404.
        assertRefused(call(HttpMethod.POST, "/contracts", Map.of("accountId", unknown, "provider", "CHARGEBEE")), "Invalid accountId property");
    }

    @Test
    void emptyRequiredFieldIsRefused() {
        String account = newAccount("Enterprise");
        String subscription = "sub-" + UUID.randomUUID();
        String contract = newContract(account, "CHARGEBEE", subscription, "ACTIVE_SUBSCRIPTION");

        // An empty attributionId is refused with the same message as a missing field, so a blank
        // counts as absent.
        assertRefused(call(HttpMethod.POST, "/accounts", Map.of("attributionId", "", "mode", "Enterprise")), "must not be null");
        // The contract command lacks provider; the resource command below lacks resourceId.
        assertRefused(call(HttpMethod.POST, "/contracts", Map.of("accountId", account)), "must not be null");
        assertRefused(call(HttpMethod.POST, "/billable-resources?subscriptionId=" + subscription, Map.of("resourceType", "NETWORK")), "must not be null");
        // The refused posts must leave the counts as they were: the fixture contract only, and no
        // resources.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM Contract WHERE accountId = UNHEX(REPLACE(?, '-', ''))", Integer.class, account))
                .isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM BillableResource WHERE contractId = UNHEX(REPLACE(?, '-', ''))", Integer.class, contract))
                .isZero();
    }

    // Posts a contract command and requires 200 before returning the body, so the status checks in
    // contractStatusFollowsProviderIdAndProductId only ever read accepted contracts.
    private Map postContract(Map<String, Object> command) {
        ResponseEntity<Map> created = call(HttpMethod.POST, "/contracts", command);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        return created.getBody();
    }

    // Passes when the response is 400 and at least one string in its errors list contains message;
    // other errors may stand beside it.
    private static void assertRefused(ResponseEntity<Map> response, String message) {
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat((List<String>) response.getBody().get("errors")).anySatisfy(error -> assertThat(error).contains(message));
    }
}
