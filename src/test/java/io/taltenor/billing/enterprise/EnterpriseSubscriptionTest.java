/*
 * Tests the enterprise subscription endpoints end to end. Each test builds its own account, card
 * payment profile and subscription through the EnterpriseTestBase and ServiceTest helpers, calls
 * an endpoint, and then checks three things: the HTTP answer, the Contract row of the subscription
 * and Chargebee's copy of the subscription. A contract's productId holds the Chargebee
 * subscription id, which is how contractOfSubscription and the paging query below find it.
 * Refusals are checked to leave nothing behind in Chargebee or in the Contract table.
 */
package io.taltenor.billing.enterprise;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * /enterprise-subscriptions: create, read, find, page, update, state changes, delete, invoices and their downloads,
 * with Chargebee answered by the stand-in.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class EnterpriseSubscriptionTest extends EnterpriseTestBase {

    @Test
    void createSubscribesThePayingProfileToThePlanWithItsItemsAndLinksTheContract() {
        String accountId = newAccount("Enterprise");
        String profileId = newProfile(accountId, CARD);

        // Item names become Chargebee item price ids: network 3 becomes
        // taltenor-network-USD-Monthly with quantity 3, and premiumSupport becomes
        // taltenor-premium-support-USD-Monthly.
        ResponseEntity<Map> created = createEnterpriseSubscription(enterpriseSubscriptionCommand(accountId, accountId, System.currentTimeMillis(),
                Map.of("network", 3, "premiumSupport", 1)));

        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        String subscriptionId = (String) created.getBody().get("subscriptionId");
        assertThat(created.getBody()).containsEntry("planId", ENTERPRISE).containsEntry("paymentProfileId", profileId)
                .containsEntry("billingAccountId", accountId).containsEntry("status", "ACTIVE").containsEntry("packageCost", 25000);
        // The contract's providerId is the payment profile, and the same id is the Chargebee
        // customer_id checked below.
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("accountId", accountId).containsEntry("providerId", profileId)
                .containsEntry("productName", ENTERPRISE).containsEntry("status", "ACTIVE_SUBSCRIPTION");
        Map<String, Object> subscription = chargebeeSubscription(subscriptionId);
        assertThat(subscription).containsEntry("customer_id", profileId).containsEntry("cf_sap_account_id", "SAP-1")
                .containsEntry("po_number", "PO-1");
        // Besides the requested items, the plan is added as an item with quantity 1.
        assertThat((List<Map>) subscription.get("subscription_items")).extracting(item -> item.get("item_price_id"), item -> item.get("quantity"))
                .containsExactlyInAnyOrder(tuple(ENTERPRISE + "-USD-Monthly", 1), tuple("taltenor-network-USD-Monthly", 3),
                        tuple("taltenor-premium-support-USD-Monthly", 1));
        // the package cost is the price of the plan item
        assertThat((List<Map>) subscription.get("subscription_items")).filteredOn(item -> item.get("item_type").equals("plan"))
                .extracting(item -> item.get("unit_price")).containsExactly(25000);
    }

    @Test
    void createForAChildAccountIsPaidByTheParentsProfileUnderAContractOfTheChild() {
        String parentId = newAccount("Enterprise");
        String profileId = newProfile(parentId, CARD);
        // The second argument makes the new account a child of parentId.
        String childId = newAccount("Enterprise", parentId);

        // The child is the subscribed account and its parent is the paying one.
        ResponseEntity<Map> created = createEnterpriseSubscription(
                enterpriseSubscriptionCommand(childId, parentId, System.currentTimeMillis(), Map.of("network", 1)));

        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        String subscriptionId = (String) created.getBody().get("subscriptionId");
        // The child holds the subscription while the parent's profile pays for it.
        assertThat(created.getBody()).containsEntry("paymentProfileId", profileId).containsEntry("billingAccountId", childId);
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("accountId", childId).containsEntry("providerId", profileId)
                .containsEntry("status", "ACTIVE_SUBSCRIPTION").containsEntry("active", true);
        // Chargebee bills the parent's profile; cf_mop_billing_account_id records the child that
        // holds the subscription.
        assertThat(chargebeeSubscription(subscriptionId)).containsEntry("customer_id", profileId)
                .containsEntry("cf_mop_billing_account_id", childId);
    }

    @Test
    void createIsRefusedWhenThePayingAccountIsNotTheParent() {
        String payingId = newAccount("Enterprise");
        String profileId = newProfile(payingId, CARD);
        // otherId is the child of a third account, so payingId is not its parent.
        String otherId = newAccount("Enterprise", newAccount("Enterprise"));

        ResponseEntity<Map> refused = createEnterpriseSubscription(
                enterpriseSubscriptionCommand(otherId, payingId, System.currentTimeMillis(), Map.of("network", 1)));

        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody().get("errors").toString()).contains("should be parent account");
        // The refusal comes before anything is created: no Chargebee subscription for the profile
        // and no contract row for the account.
        assertThat(chargebeeList("/subscriptions?customer_id[is]=" + profileId, "subscription")).isEmpty();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM Contract WHERE accountId = UNHEX(REPLACE(?, '-', ''))", Integer.class, otherId))
                .isZero();
    }

    @Test
    void createIsRefusedWithoutARequiredField() {
        String accountId = newAccount("Enterprise");
        String profileId = newProfile(accountId, CARD);
        Map<String, Object> command = enterpriseSubscriptionCommand(accountId, accountId, System.currentTimeMillis(), Map.of("network", 1));
        // An empty sapAccountId makes an otherwise valid command fail the blank check.
        command.put("sapAccountId", "");

        ResponseEntity<Map> refused = createEnterpriseSubscription(command);

        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody().get("errors").toString()).contains("must not be blank");
        assertThat(chargebeeList("/subscriptions?customer_id[is]=" + profileId, "subscription")).isEmpty();
    }

    @Test
    void readsASubscription() {
        String subscriptionId = newSubscription();

        ResponseEntity<Map> read = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId, null);

        // Items are read back as a map of the item name plus Quantity to a string count, so
        // network 3 becomes networkQuantity "3".
        assertThat(read.getBody()).containsEntry("subscriptionId", subscriptionId).containsEntry("planId", ENTERPRISE)
                .containsEntry("status", "ACTIVE").containsEntry("sapAccountId", "SAP-1")
                .containsEntry("subscriptionItems", Map.of("networkQuantity", "3"));
    }

    @Test
    void findsTheSubscriptionsOfAnAccountOrOfAPaymentProfileWithItsChildAccounts() {
        String parentId = newAccount("Enterprise");
        String profileId = newProfile(parentId, CARD);
        String childId = newAccount("Enterprise", parentId);
        String parentSubscription = newEnterpriseSubscription(parentId, System.currentTimeMillis(), Map.of("network", 1));
        // The child's subscription is paid by the parent's profile, so both subscriptions share
        // one profile.
        String childSubscription = (String) createEnterpriseSubscription(
                enterpriseSubscriptionCommand(childId, parentId, System.currentTimeMillis(), Map.of("network", 1))).getBody().get("subscriptionId");

        List<Map> ofParent = call(HttpMethod.GET, "/enterprise-subscriptions?billingAccountId=" + parentId, null, List.class).getBody();
        List<Map> ofProfile = call(HttpMethod.GET, "/enterprise-subscriptions?paymentProfileId=" + profileId, null, List.class).getBody();

        // Looking up by account gives only that account's own subscription, not its child's, even
        // though both use the same profile.
        assertThat(ofParent).extracting(s -> s.get("subscriptionId")).containsExactly(parentSubscription);
        // Looking up by profile gives both, in no fixed order.
        assertThat(ofProfile).extracting(s -> s.get("subscriptionId")).containsExactlyInAnyOrder(parentSubscription, childSubscription);
    }

    @Test
    void pagesTheSubscriptionsOfThePlan() {
        String subscriptionId = newSubscription();
        // contracts are paged in order of creation (then id): the new one is at this position
        Integer position = jdbc.queryForObject("SELECT COUNT(*) FROM Contract c, (SELECT createdAt, id FROM Contract WHERE productId = ?) m"
                + " WHERE c.productName = ? AND (c.createdAt < m.createdAt OR (c.createdAt = m.createdAt AND c.id <= m.id))",
                Integer.class, subscriptionId, ENTERPRISE);

        // Pages are zero-based, and with size 1 the one-based position gives page position - 1.
        // For example, four earlier contracts give position 5 and page 4. includeCancelled keeps
        // cancelled contracts in the count, as the query does, and the List-Mode header asks for a
        // page object with content and totalElements.
        ResponseEntity<Map> page = callWithHeader(HttpMethod.GET, "/enterprise-subscriptions?planId=" + ENTERPRISE
                + "&includeCancelled=true&size=1&page=" + (position - 1), null, "List-Mode", "page", Map.class);

        assertThat((List<Map>) page.getBody().get("content")).extracting(s -> s.get("subscriptionId")).containsExactly(subscriptionId);
        // At least position, since contracts created after this one can add to the total.
        assertThat((Integer) page.getBody().get("totalElements")).isGreaterThanOrEqualTo(position);
    }

    @Test
    void updateReplacesTheItemsAndFixesTheBillingCycles() {
        String subscriptionId = newSubscription();

        // FIXED with noOfCycles 12 sets 12 remaining billing cycles, and the new items map
        // replaces the old one: network goes from 3 to 5 and endpoint is added.
        ResponseEntity<Map> updated = call(HttpMethod.PUT, "/enterprise-subscriptions/" + subscriptionId, Map.of("sapAccountId", "SAP-2",
                "packageCost", 30000, "startDate", -1, "billingCycle", "FIXED", "noOfCycles", 12,
                "subscriptionItems", Map.of("network", 5, "endpoint", 10)));

        // The remaining cycles and the quantities come back as strings.
        assertThat(updated.getBody()).containsEntry("sapAccountId", "SAP-2").containsEntry("packageCost", 30000)
                .containsEntry("remainingBillingCycles", "12")
                .containsEntry("subscriptionItems", Map.of("networkQuantity", "5", "endpointQuantity", "10"));
        Map<String, Object> subscription = chargebeeSubscription(subscriptionId);
        assertThat(subscription).containsEntry("remaining_billing_cycles", 12);
        // After the update Chargebee holds the plan, network and endpoint items.
        assertThat((List<Map>) subscription.get("subscription_items")).extracting(item -> item.get("item_price_id"))
                .containsExactlyInAnyOrder(ENTERPRISE + "-USD-Monthly", "taltenor-network-USD-Monthly", "taltenor-endpoint-USD-Monthly");
    }

    @Test
    void updateMovesTheStartOfAFutureSubscription() {
        String accountId = newAccount("Enterprise");
        newProfile(accountId, CARD);
        // A start ten days ahead makes the new subscription FUTURE.
        Instant start = Instant.now().plus(Duration.ofDays(10));
        String subscriptionId = newEnterpriseSubscription(accountId, start.toEpochMilli(), Map.of("network", 1));
        // The new start is a further ten days after the first.
        long newStart = start.plus(Duration.ofDays(10)).toEpochMilli();

        // The update resends the unchanged fields and changes only startDate.
        ResponseEntity<Map> updated = call(HttpMethod.PUT, "/enterprise-subscriptions/" + subscriptionId, Map.of("sapAccountId", "SAP-1",
                "packageCost", 25000, "startDate", newStart, "billingCycle", "FOREVER", "subscriptionItems", Map.of("network", 1)));

        assertThat(updated.getBody()).containsEntry("status", "FUTURE");
        // Chargebee keeps the start date in epoch seconds, so the milliseconds are divided by 1000
        // and the remainder is dropped.
        assertThat(chargebeeSubscription(subscriptionId)).containsEntry("status", "future").containsEntry("start_date", (int) (newStart / 1000));
    }

    @Test
    void pausesResumesAndCancelsAndTheContractFollows() {
        String subscriptionId = newSubscription();
        String states = "/enterprise-subscriptions/" + subscriptionId + "/states";

        // Each state change is a PUT to /states with a target state and its mode, and the contract
        // status follows the new state: PAUSED gives SUSPENDED_REASON_UNKNOWN.
        assertThat(call(HttpMethod.PUT, states, Map.of("targetState", "PAUSED", "pauseMode", "IMMEDIATE")).getBody())
                .containsEntry("status", "PAUSED");
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "SUSPENDED_REASON_UNKNOWN");

        // Resuming gives ACTIVE_SUBSCRIPTION back on the contract.
        assertThat(call(HttpMethod.PUT, states, Map.of("targetState", "ACTIVE", "resumeMode", "IMMEDIATE")).getBody())
                .containsEntry("status", "ACTIVE");
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "ACTIVE_SUBSCRIPTION");

        // Cancelling without a refund makes the contract CANCELLED_NON_USAGE and inactive.
        assertThat(call(HttpMethod.PUT, states, Map.of("targetState", "CANCELLED", "cancelMode", "IMMEDIATE", "initiateRefund", false))
                .getBody()).containsEntry("status", "CANCELLED");
        assertThat(chargebeeSubscription(subscriptionId)).containsEntry("status", "cancelled");
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "CANCELLED_NON_USAGE").containsEntry("active", false);
    }

    @Test
    void deleteRemovesTheSubscriptionAndClosesTheContract() {
        String subscriptionId = newSubscription();

        ResponseEntity<Map> deleted = call(HttpMethod.DELETE, "/enterprise-subscriptions/" + subscriptionId, null);

        assertThat(deleted.getBody()).containsEntry("subscriptionId", subscriptionId);
        // The contract row stays, so contractOfSubscription still finds it, but it is closed in
        // the same way as a cancellation.
        assertThat(contractOfSubscription(subscriptionId)).containsEntry("status", "CANCELLED_NON_USAGE").containsEntry("active", false);
        // The subscription itself is gone, so reading it answers 404.
        assertThat(call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void listsReadsAndLinksTheDownloadOfTheInvoices() {
        String subscriptionId = newSubscription();
        // The account is read from the contract, since newSubscription returns only the
        // subscription id.
        String accountId = (String) contractOfSubscription(subscriptionId).get("accountId");

        List<Map> invoices = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/invoices", null, List.class).getBody();

        // A new subscription has a single invoice, for its first term.
        assertThat(invoices).hasSize(1);
        String invoiceId = (String) invoices.get(0).get("id");
        // the first term: the package cost and 3 networks at the catalog's price
        long networkPrice = ((Number) chargebee("/item_prices/taltenor-network-USD-Monthly", "item_price").get("price")).longValue();
        // The network price is read from the catalog rather than written into the test. For
        // example, a price of 500 would give 25000 + 3 × 500 = 26500.
        assertThat(invoices.get(0)).containsEntry("subscriptionId", subscriptionId).containsEntry("billingAccountId", accountId)
                .containsEntry("amountDue", (int) (25000 + 3 * networkPrice));

        Map invoice = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/invoices/" + invoiceId, null).getBody();
        // Reading a single invoice adds _links to the fields of the listed invoice.
        assertThat(invoice).containsEntry("id", invoiceId).containsEntry("billingAccountId", accountId).containsKey("_links");

        // INLINE asks for a link meant for display, and the returned URL carries "inline".
        Map download = call(HttpMethod.GET, "/enterprise-subscriptions/" + subscriptionId + "/invoice-downloads/" + invoiceId
                + "?downloadType=INLINE", null).getBody();
        assertThat((String) download.get("downloadUrl")).contains("/invoices/" + invoiceId + ".pdf").contains("inline");
        // Fetching the link yields the invoice file, whose bytes start with the PDF header %PDF.
        assertThat(standin.getForEntity((String) download.get("downloadUrl"), byte[].class).getBody()).startsWith("%PDF".getBytes());
    }
}
