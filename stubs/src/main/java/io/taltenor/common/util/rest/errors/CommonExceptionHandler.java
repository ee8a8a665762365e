// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.rest.errors;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.TypeMismatchException;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.bind.MissingRequestHeaderException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Base of the service's controller advice: maps not found, permission denied and request validation errors
 * to their HTTP statuses with an error body made by {@link #buildErrorResponse}.
 */
@Slf4j
public class CommonExceptionHandler {

    private final Supplier<String> traceIdSupplier;

    public CommonExceptionHandler(final Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
    }

    protected ResponseEntity<Map<String, Object>> buildErrorResponse(final HttpStatus status, final Collection<String> messages) {
        final Map<String, Object> errorResponse = new LinkedHashMap<>();
        errorResponse.put("status", status.value());
        errorResponse.put("traceId", traceIdSupplier.get());
        errorResponse.put("errors", messages);
        return new ResponseEntity<>(errorResponse, status);
    }

    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<Map<String, Object>> handleResourceNotFoundException(final ResourceNotFoundException e) {
        return clientError(e, buildErrorResponse(HttpStatus.NOT_FOUND, List.of(e.getMessage())));
    }

    @ExceptionHandler(PermissionDeniedException.class)
    public ResponseEntity<Map<String, Object>> handlePermissionDeniedException(final PermissionDeniedException e) {
        return clientError(e, buildErrorResponse(HttpStatus.FORBIDDEN, List.of(e.getMessage())));
    }

    @ExceptionHandler(BindException.class)
    public ResponseEntity<Map<String, Object>> handleBindException(final BindException e) {
        final List<String> messages = e.getAllErrors().stream()
                .map(DefaultMessageSourceResolvable::getDefaultMessage)
                .toList();
        return clientError(e, buildErrorResponse(HttpStatus.BAD_REQUEST, messages));
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<Map<String, Object>> handleConstraintViolationException(final ConstraintViolationException e) {
        final List<String> messages = e.getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage)
                .toList();
        return clientError(e, buildErrorResponse(HttpStatus.BAD_REQUEST, messages));
    }

    @ExceptionHandler({HttpMessageNotReadableException.class, MissingServletRequestParameterException.class,
            MissingRequestHeaderException.class, TypeMismatchException.class, IllegalArgumentException.class})
    public ResponseEntity<Map<String, Object>> handleBadRequest(final Exception e) {
        return clientError(e, buildErrorResponse(HttpStatus.BAD_REQUEST, List.of(String.valueOf(e.getMessage()))));
    }

    private ResponseEntity<Map<String, Object>> clientError(final Exception e, final ResponseEntity<Map<String, Object>> response) {
        log.info("Client error {}: {}", e.getClass().getSimpleName(), response.getBody());
        return response;
    }
}
