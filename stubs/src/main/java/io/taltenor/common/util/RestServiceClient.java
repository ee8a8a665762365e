// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * JSON REST calls through a {@link RestTemplate}. A {@link Capture} keeps the responses it hushes (the call then
 * returns null); other error responses throw as the RestTemplate does.
 */
@Slf4j
public class RestServiceClient {

    private static final ObjectMapper COMMAND_MAPPER = Jackson2ObjectMapperBuilder.json().build();

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    public RestServiceClient(final RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
        this.objectMapper = restTemplate.getMessageConverters().stream()
                .filter(MappingJackson2HttpMessageConverter.class::isInstance)
                .map(converter -> ((MappingJackson2HttpMessageConverter) converter).getObjectMapper())
                .findFirst()
                .orElse(COMMAND_MAPPER);
    }

    public <T> T get(final URI uri, final Consumer<HttpHeaders> headers, final ParameterizedTypeReference<T> responseType,
                     final Capture capture) {
        return exchange(HttpMethod.GET, null, uri, headers, responseType, capture);
    }

    public <T> T post(final Command body, final URI uri, final Consumer<HttpHeaders> headers,
                      final ParameterizedTypeReference<T> responseType, final Capture capture) {
        return exchange(HttpMethod.POST, body, uri, headers, responseType, capture);
    }

    public <T> T patch(final Command body, final URI uri, final Consumer<HttpHeaders> headers,
                       final ParameterizedTypeReference<T> responseType, final Capture capture) {
        return exchange(HttpMethod.PATCH, body, uri, headers, responseType, capture);
    }

    public <T> T delete(final Command body, final URI uri, final Consumer<HttpHeaders> headers,
                        final ParameterizedTypeReference<T> responseType, final Capture capture) {
        return exchange(HttpMethod.DELETE, body, uri, headers, responseType, capture);
    }

    private <T> T exchange(final HttpMethod method, final Command body, final URI uri, final Consumer<HttpHeaders> headersConsumer,
                           final ParameterizedTypeReference<T> responseType, final Capture capture) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        if (body != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        if (headersConsumer != null) {
            headersConsumer.accept(headers);
        }
        final byte[] requestBody;
        try {
            requestBody = body == null ? null : objectMapper.writeValueAsBytes(body.getBody());
        } catch (JsonProcessingException e) {
            throw new RestClientException("Could not write request body for " + method + " " + uri, e);
        }
        log.debug("{} {}", method, uri);

        ResponseEntity<String> response;
        try {
            final ResponseEntity<byte[]> raw = restTemplate.exchange(new RequestEntity<>(requestBody, headers, method, uri), byte[].class);
            response = toStringResponse(raw.getStatusCode(), raw.getHeaders(),
                    raw.getBody() == null ? null : new String(raw.getBody(), StandardCharsets.UTF_8));
        } catch (HttpStatusCodeException e) {
            response = toStringResponse(e.getStatusCode(), e.getResponseHeaders(), e.getResponseBodyAsString(StandardCharsets.UTF_8));
            if (capture == null || !capture.hushes(response)) {
                throw e;
            }
        }
        if (capture != null && capture.hushes(response)) {
            log.debug("{} {} answered {}: captured", method, uri, response.getStatusCode());
            capture.response = response;
            return null;
        }
        return read(response.getBody(), responseType);
    }

    @SuppressWarnings("unchecked")
    private <T> T read(final String body, final ParameterizedTypeReference<T> responseType) {
        if (body == null || body.isBlank()) {
            return null;
        }
        if (responseType.getType() == String.class) {
            return (T) body;
        }
        try {
            return objectMapper.readValue(body, objectMapper.constructType(responseType.getType()));
        } catch (IOException e) {
            throw new RestClientException("Could not read response as " + responseType.getType(), e);
        }
    }

    private static ResponseEntity<String> toStringResponse(final HttpStatusCode status, final HttpHeaders headers, final String body) {
        // HttpStatusCode.valueOf gives the HttpStatus constant for known codes, so callers may compare with ==
        return ResponseEntity.status(HttpStatusCode.valueOf(status.value()))
                .headers(headers)
                .body(body);
    }

    /**
     * A JSON request body: an object, or an object built key by key.
     */
    public static final class Command {

        private final Object body;

        private Command(final Object body) {
            this.body = body;
        }

        public static Command of() {
            return new Command(new LinkedHashMap<String, Object>());
        }

        public static Command of(final Object body) {
            return new Command(body);
        }

        @SuppressWarnings("unchecked")
        public Command set(final String key, final Object value) {
            ((Map<String, Object>) body).put(key, value);
            return this;
        }

        Object getBody() {
            return body;
        }

        /**
         * The JSON body.
         */
        @Override
        public String toString() {
            try {
                return COMMAND_MAPPER.writeValueAsString(body);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Could not render command body", e);
            }
        }
    }

    /**
     * Keeps the response of a call whose status it hushes.
     */
    public static final class Capture {

        private final List<Predicate<ResponseEntity<String>>> hushes = new ArrayList<>();
        private ResponseEntity<String> response;

        public Capture andHush(final HttpStatus... statuses) {
            final List<HttpStatus> hushed = List.of(statuses);
            hushes.add(r -> hushed.stream().anyMatch(status -> status.value() == r.getStatusCode().value()));
            return this;
        }

        public Capture andHush(final Predicate<ResponseEntity<String>> hush) {
            hushes.add(hush);
            return this;
        }

        public ResponseEntity<String> getResponse() {
            return response;
        }

        boolean hushes(final ResponseEntity<String> candidate) {
            return hushes.stream().anyMatch(hush -> hush.test(candidate));
        }
    }
}
