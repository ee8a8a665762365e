/*
 * Drives the self-service upgrade batch through its HTTP endpoint and checks the outcome in three
 * places: the run and its step executions, the account's contracts through contractsOf, and
 * Chargebee's records through chargebee. Each test starts from a new account and a Teams
 * subscription made by the BatchTestBase helpers. With false as its flag, newTeamsSubscription
 * gives a subscription for which the billable-resource step fails. The referenceId returned by the
 * POST is the key for reading the run under /process-executions, and that read also needs the
 * account id.
 */
package io.taltenor.billing.batch;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * POST /self-service-subscription-upgrade/{subscriptionId}: the Spring Batch upgrades of a Teams subscription to Growth (with a
 * card) and, with header Upgrade-Type=ENTERPRISE, to an enterprise subscription; their runs read under /process-executions.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class SubscriptionUpgradeTest extends BatchTestBase {

    // Sent as the cardToken of each Growth upgrade; the first test checks that Chargebee's payment
    // source keeps exactly this token id, so request and assertion must use the same value.
    private static final String CARD_TOKEN = "tok_visa_4242_1230";

    @Test
    void teamsIsUpgradedToGrowthWithACard() {
        String accountId = newAccount("SelfService");
        String teams = newTeamsSubscription(accountId, true);

        // The POST's answer already reports COMPLETED, so the run has finished when the response
        // arrives and the checks below can read its effects at once.
        Map run = call(HttpMethod.POST, "/self-service-subscription-upgrade/" + teams, Map.of("cardToken", CARD_TOKEN)).getBody();

        assertThat(run).containsEntry("status", "COMPLETED").containsEntry("billingAccountId", accountId);
        // A status read needs the process name in the path, the run's referenceId and the owning
        // account as a query parameter.
        Map status = call(HttpMethod.GET, "/process-executions/self-service-subscription-upgrade/" + run.get("referenceId")
                + "?billingAccountId=" + accountId, null).getBody();
        assertThat(status).containsEntry("processName", "self-service-subscription-upgrade").containsEntry("processStatus", "COMPLETED");
        // containsExactly fixes the order of the steps: the card is added before Teams is
        // cancelled, and the new contract is activated last, so any added, removed or reordered
        // step fails here.
        assertThat((List<Map>) status.get("stepExecutions")).extracting(step -> step.get("stepName") + "=" + step.get("stepExitCode"))
                .containsExactly("initUpgrade=COMPLETED", "addPaymentCardStep=COMPLETED", "cancelTeamsSubscription=COMPLETED",
                        "cancelTeamsSubscriptionContract=COMPLETED", "createGrowthSubscriptionContract=COMPLETED",
                        "createGrowthSubscription=COMPLETED", "mapBillableResourceToGrowthSubscription=COMPLETED",
                        "activateGrowthSubscriptionContract=COMPLETED");

        List<Map<String, Object>> contracts = contractsOf(accountId);
        // The old contract ends with no resources, and the new one holds the single billable
        // resource moved to it.
        assertThat(contracts).extracting(c -> c.get("productName") + " " + c.get("status") + " active=" + c.get("active") + " resources=" + c.get("resources"))
                .containsExactly("Taltenor-Freemium CANCELLED_FOR_UPGRADE active=false resources=0",
                        "Taltenor-Pay-As-You-Go ACTIVE_SUBSCRIPTION active=true resources=1");
        // Index 1 is the new contract, as the assertion above shows; its productId is the
        // Chargebee id of the Growth subscription.
        String growth = (String) contracts.get(1).get("productId");
        assertThat(chargebee("/subscriptions/" + teams, "subscription")).containsEntry("status", "cancelled");
        Map<String, Object> growthSubscription = chargebee("/subscriptions/" + growth, "subscription");
        assertThat(growthSubscription).containsEntry("status", "active");
        assertThat((List<Map>) growthSubscription.get("subscription_items")).extracting(item -> item.get("item_price_id"))
                .contains("Taltenor-Pay-As-You-Go-USD-Monthly");
        // The card is followed from the Growth subscription's customer to its primary payment
        // source, whose token id must be the one sent.
        String paymentSource = (String) chargebee("/customers/" + growthSubscription.get("customer_id"), "customer").get("primary_payment_source_id");
        assertThat(chargebee("/payment_sources/" + paymentSource, "payment_source")).containsEntry("token_id", CARD_TOKEN);
    }

    @Test
    void teamsIsUpgradedToEnterprise() {
        String accountId = newAccount("SelfService");
        String teams = newTeamsSubscription(accountId, true);

        // The same account is both the subscribed and the paying account, with 10 endpoints; the
        // returned map is mutable, which lets planId be added.
        Map<String, Object> enterprise = enterpriseSubscriptionCommand(accountId, accountId, System.currentTimeMillis(), Map.of("endpoint", 10));
        enterprise.put("planId", ENTERPRISE);

        // The Upgrade-Type header picks the enterprise process, whose run is read under the
        // self-service-enterprise-subscription-upgrade name below.
        Map run = callWithHeader(HttpMethod.POST, "/self-service-subscription-upgrade/" + teams, enterprise, "Upgrade-Type", "ENTERPRISE",
                Map.class).getBody();

        assertThat(run).containsEntry("status", "COMPLETED").containsEntry("billingAccountId", accountId);
        assertThat(call(HttpMethod.GET, "/process-executions/self-service-enterprise-subscription-upgrade/" + run.get("referenceId")
                + "?billingAccountId=" + accountId, null).getBody()).containsEntry("processStatus", "COMPLETED");
        // Besides the contracts, the upgrade switches the account's billing mode to Enterprise.
        assertThat(jdbc.queryForObject("SELECT billingMode FROM Account WHERE id = UNHEX(REPLACE(?, '-', ''))", String.class, accountId))
                .isEqualTo("Enterprise");
        List<Map<String, Object>> contracts = contractsOf(accountId);
        assertThat(contracts).extracting(c -> c.get("productName") + " " + c.get("status") + " active=" + c.get("active") + " resources=" + c.get("resources"))
                .containsExactly("Taltenor-Freemium CANCELLED_FOR_UPGRADE active=false resources=0",
                        "Taltenor-Enterprise ACTIVE_SUBSCRIPTION active=true resources=1");
        assertThat(chargebee("/subscriptions/" + teams, "subscription")).containsEntry("status", "cancelled");
        Map<String, Object> enterpriseSubscription = chargebee("/subscriptions/" + contracts.get(1).get("productId"), "subscription");
        assertThat(enterpriseSubscription).containsEntry("status", "active").containsEntry("cf_sap_account_id", "SAP-1");
        // The plan item has quantity 1 and the endpoint add-on has the 10 set in the command; the
        // order of items is not fixed.
        assertThat((List<Map>) enterpriseSubscription.get("subscription_items"))
                .extracting(item -> item.get("item_price_id") + " x " + item.get("quantity"))
                .containsExactlyInAnyOrder("Taltenor-Enterprise-USD-Monthly x 1", "taltenor-endpoint-USD-Monthly x 10");
    }

    @Test
    void onlyATeamsSubscriptionIsUpgraded() {
        String accountId = newAccount("SelfService");
        String teams = newTeamsSubscription(accountId, true);
        // A first upgrade whose answer is not checked: its effects are the setup for the two
        // refused attempts below.
        call(HttpMethod.POST, "/self-service-subscription-upgrade/" + teams, Map.of("cardToken", CARD_TOKEN));
        String growth = (String) contractsOf(accountId).get(1).get("productId");

        // The Growth subscription made by the first upgrade is itself offered for upgrade.
        ResponseEntity<Map> refused = call(HttpMethod.POST, "/self-service-subscription-upgrade/" + growth, Map.of("cardToken", CARD_TOKEN));
        // The Teams subscription already upgraded is offered a second time.
        ResponseEntity<Map> upgradedAgain = call(HttpMethod.POST, "/self-service-subscription-upgrade/" + teams, Map.of("cardToken", CARD_TOKEN));

        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody().get("errors").toString()).contains("Cannot self upgrade", "Taltenor-Pay-As-You-Go");
        assertThat(upgradedAgain.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // Neither refusal starts a run: Growth has no execution, and Teams still has only the one
        // from the first upgrade.
        assertThat(executions("self-service-subscription-upgrade", "subscriptionId", growth)).isEmpty();
        assertThat(executions("self-service-subscription-upgrade", "subscriptionId", teams)).hasSize(1);
        // The refused attempt leaves the Growth contract as it was.
        assertThat(contractOfSubscription(growth)).containsEntry("status", "ACTIVE_SUBSCRIPTION").containsEntry("active", true);
    }

    @Test
    void aFailedStepLeavesTheRunFailed_andItsStatusIsReadOnlyUnderItsAccount() {
        String accountId = newAccount("SelfService");
        // With false, the subscription has no billable resource, so the mapping step cannot find
        // one and fails.
        String teams = newTeamsSubscription(accountId, false);

        Map run = call(HttpMethod.POST, "/self-service-subscription-upgrade/" + teams, Map.of("cardToken", CARD_TOKEN)).getBody();

        // A failed run's answer carries no billingAccountId, only the status, reference and error
        // message.
        assertThat(run).containsEntry("status", "FAILED").doesNotContainKey("billingAccountId");
        assertThat((String) run.get("errorMsg")).startsWith("Could not find billable resource for subscription id : " + teams);
        String status = "/process-executions/self-service-subscription-upgrade/" + run.get("referenceId") + "?billingAccountId=";
        Map failed = call(HttpMethod.GET, status + accountId, null).getBody();
        assertThat(failed).containsEntry("processStatus", "FAILED").containsEntry("processExitCode", "FAILED");
        // The failing step is the last one recorded, so no step runs after it.
        assertThat((List<Map>) failed.get("stepExecutions")).last()
                .extracting(step -> step.get("stepName") + "=" + step.get("stepExitCode"))
                .isEqualTo("mapBillableResourceToGrowthSubscription=FAILED");
        // Earlier steps are not undone: the old contract stays cancelled and inactive, and the new
        // one is active but has NO_SUBSCRIPTION.
        assertThat(contractsOf(accountId)).extracting(c -> c.get("status") + " active=" + c.get("active"))
                .containsExactly("CANCELLED_FOR_UPGRADE active=false", "NO_SUBSCRIPTION active=true");

        // A run is read only under its own account: a different account's id answers 400, not the
        // run.
        ResponseEntity<Map> ofAnotherAccount = call(HttpMethod.GET, status + newAccount("SelfService"), null);
        // The same referenceId under the other process name also answers 400.
        ResponseEntity<Map> ofAnotherProcess = call(HttpMethod.GET, "/process-executions/self-service-enterprise-subscription-upgrade/"
                + run.get("referenceId") + "?billingAccountId=" + accountId, null);
        // A referenceId of Long.MAX_VALUE belongs to no run, which answers 404 rather than 400.
        ResponseEntity<Map> unknown = call(HttpMethod.GET, "/process-executions/self-service-subscription-upgrade/" + Long.MAX_VALUE
                + "?billingAccountId=" + accountId, null);
        assertThat(ofAnotherAccount.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(ofAnotherAccount.getBody().get("errors").toString()).contains("does not map to self-service-subscription-upgrade");
        assertThat(ofAnotherProcess.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
