package io.taltenor.billing.enterprise;

import io.taltenor.billing.ServiceTest;

import java.util.List;
import java.util.Map;

/**
 * Fixtures of the enterprise tests: an enterprise subscription of a new account, and what Chargebee holds for it.
 */
abstract class EnterpriseTestBase extends ServiceTest {
    /**
     * The overage item prices, which take a different form from the subscription item prices such
     * as "taltenor-network-USD-Monthly".
     */
    static final String NETWORK_OVERAGE_PRICE = "Taltenor-Enterprise-Network-Overage-USD-Monthly";
    static final String DATA_GB_OVERAGE_PRICE = "Taltenor-Enterprise-DataGb-Overage-USD-Monthly";

    /** A new enterprise account with a card profile and an active subscription with 3 networks; returns the subscription id. */
    String newSubscription() {
        String accountId = newAccount("Enterprise");
        newProfile(accountId, CARD);
        return newEnterpriseSubscription(accountId, System.currentTimeMillis(), Map.of("network", 3));
    }

    Map<String, Object> chargebeeSubscription(String subscriptionId) {
        return chargebee("/subscriptions/" + subscriptionId, "subscription");
    }

    /**
     * These are the charges added by an Invoicing submit that are not yet on an invoice.
     */
    List<Map<String, Object>> unbilledCharges(String subscriptionId) {
        return chargebeeList("/unbilled_charges?subscription_id[is]=" + subscriptionId, "unbilled_charge");
    }
}
