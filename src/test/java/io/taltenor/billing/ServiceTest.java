package io.taltenor.billing;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.client.RestTemplate;

/**
 * Base of the tests: the whole service on a random port, profile development (MariaDB and the stand-in server of
 * stubs/standin on 127.0.0.1, started by scripts/local.sh), called over HTTP with a bearer token.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("development")
public abstract class ServiceTest {
    protected static final String STANDIN = "http://127.0.0.1:8089";

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    protected final RestTemplate standin = new RestTemplate();

    protected static HttpHeaders signedIn() {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth("test");
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    protected <T> ResponseEntity<T> call(HttpMethod method, String path, Object body, Class<T> type) {
        return rest.exchange(path, method, new HttpEntity<>(body, signedIn()), type);
    }

    @SuppressWarnings("rawtypes")
    protected ResponseEntity<Map> call(HttpMethod method, String path, Object body) {
        return call(method, path, body, Map.class);
    }
}
