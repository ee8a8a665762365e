package io.taltenor.billing.netsuite;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Puts NetSuite records (subscriptions, customers, price plans, usage) into the stand-in (stubs/standin), with a token
 * of its NetSuite token endpoint; fresh numeric record ids, as NetSuite gives them.
 */
final class NetSuiteStandIn {

    private static final String REST = "http://127.0.0.1:8089/services/rest";

    private final RestTemplate standin;
    private final String token;

    NetSuiteStandIn(RestTemplate standin) {
        this.standin = standin;
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        this.token = (String) standin.postForObject(REST + "/auth/oauth2/v1/token", new HttpEntity<>(form, headers), Map.class)
                .get("access_token");
    }

    static long freshId() {
        return ThreadLocalRandom.current().nextLong(100_000_000L, 2_000_000_000L);
    }

    void put(String type, Map<String, Object> record) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        standin.postForEntity(REST + "/record/v1/" + type, new HttpEntity<>(record, headers), Void.class);
    }

    static Map<String, Object> ref(Object id) {
        return Map.of("id", String.valueOf(id));
    }

    static Map<String, Object> ref(Object id, String refName) {
        return Map.of("id", String.valueOf(id), "refName", refName);
    }
}
