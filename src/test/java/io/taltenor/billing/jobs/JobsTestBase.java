package io.taltenor.billing.jobs;

import io.taltenor.billing.ServiceTest;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Fixtures of the job tests: enterprise subscriptions with entitled items, billable networks, and networks, usages and
 * banners seeded in (and read from) the stand-in.
 */
@SuppressWarnings("unchecked")
abstract class JobsTestBase extends ServiceTest {

    /** an enterprise subscription of the account, paid by card (entitled: 10 endpoints, 3 gateways, 2 networks); returns its id */
    String enterpriseSubscription(String accountId) {
        // The card profile comes first; the subscription is created on it.
        newProfile(accountId, CARD);
        return newEnterpriseSubscription(accountId, 0, Map.of("endpoint", 10, "gateway", 3, "network", 2));
    }

    /** a network of the core (v2 or v3) under a new network group, billed under the subscription's contract; returns its id */
    String billedNetwork(String subscriptionId, String coreVersion) {
        String networkId = UUID.randomUUID().toString();
        // Registered in the core under a fresh network group, then linked to the subscription as a
        // NETWORK billable resource. That link is how the jobs find the network.
        standinPost("/core/" + coreVersion + "/networks", Map.of("id", networkId,
                "networkGroupId", UUID.randomUUID().toString(), "name", "net-" + networkId, "status", "PROVISIONED"));
        call(HttpMethod.POST, "/billable-resources?subscriptionId=" + subscriptionId, Map.of("resourceType", "NETWORK", "resourceId", networkId));
        return networkId;
    }

    /** a component usage sample of the network at the time, e.g. "registeredEndpointQuantity", 8 */
    void componentUsage(String networkId, Instant time, Object... quantities) {
        // Copied into a HashMap because Map.of is immutable. The quantities alternate name and
        // value; names must be Strings, and an odd count fails at the last name.
        Map<String, Object> sample = new HashMap<>(Map.of("networkId", networkId, "timeEpochMs", time.toEpochMilli()));
        for (int i = 0; i < quantities.length; i += 2) {
            sample.put((String) quantities[i], quantities[i + 1]);
        }
        standinPost("/entitlement/network-component-usages", sample);
    }

    /** a JSON POST to the stand-in (core, entitlement, banner) */
    void standinPost(String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        standin.postForEntity(STANDIN + path, new HttpEntity<>(body, headers), String.class);
    }

    List<Map<String, Object>> banners(Object targetId) {
        // Banners of domain io.taltenor.billing for one target, which the tests pass as a
        // subscription id or an account id.
        return standin.getForObject(STANDIN + "/banner/banners?domain=io.taltenor.billing&targetId=" + targetId, List.class);
    }
}
