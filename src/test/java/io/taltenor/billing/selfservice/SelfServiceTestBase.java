package io.taltenor.billing.selfservice;

import io.taltenor.billing.ServiceTest;

import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Fixtures of the self-service tests: state changes of a subscription and the contract of a payment profile or subscription.
 */
@SuppressWarnings("rawtypes")
abstract class SelfServiceTestBase extends ServiceTest {
    /**
     * These are Chargebee item price ids: the PAYG plan's price and the metered component price,
     * both USD monthly.
     */
    static final String PAYG_PRICE = "Taltenor-Pay-As-You-Go-USD-Monthly";
    static final String METERED_PRICE = "taltenor-platform-components-USD-Monthly";

    ResponseEntity<Map> changeState(String subscriptionId, Map<String, Object> command) {
        // All state changes are a PUT to /states. Callers read refusals from the returned status,
        // such as 400 or 404.
        return call(HttpMethod.PUT, "/self-service-subscriptions/" + subscriptionId + "/states", command);
    }

    Map<String, Object> contractOfProfile(String profileId) {
        // The profile id is the contract's providerId, so this reads the contract opened with the
        // profile.
        return jdbc.queryForMap("SELECT provider, productId, productName, status, active FROM Contract WHERE providerId = ?", profileId);
    }
}
