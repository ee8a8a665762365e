// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.clientv2;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers 401 Unauthorized to a request that reached an auth-checked parameter without a bearer token. It goes before the service's
 * own handlers, which would otherwise take the exception as a server error.
 */
@Slf4j
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class InvalidTokenControllerAdvice {

    @ExceptionHandler(InvalidTokenException.class)
    public ResponseEntity<Map<String, Object>> handleInvalidToken(InvalidTokenException e) {
        final HttpStatus status = HttpStatus.UNAUTHORIZED;
        log.info("Client Error: {}: {}", e.getClass().getSimpleName(), e.getMessage());
        return new ResponseEntity<>(Map.of(
                "status", Map.of("code", status.value(), "label", status.getReasonPhrase()),
                "errors", List.of(e.getMessage())), status);
    }
}
