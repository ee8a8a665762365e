/*
 * Turns exceptions raised by the REST handlers into JSON error responses. The two handlers here
 * map DataNotFoundException to 404 and HandlerMethodValidationException to 400. Each wraps the
 * exception message in a one-item list, builds the body through buildErrorResponse and logs it at
 * info level before returning it. The body nests the numeric status and its reason phrase under
 * "status", and adds a trace id from the injected supplier and the messages under "errors". The
 * same supplier is also handed to the parent handler.
 */
package io.taltenor.billing.controller.advice;

import io.taltenor.billing.util.DataNotFoundException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;

@RestControllerAdvice
@Slf4j
public class CommonExceptionHandler extends io.taltenor.common.util.rest.errors.CommonExceptionHandler {

    /**
     * Kept here as well as passed to super so the overriding buildErrorResponse can call it; it is
     * queried once per built response.
     */
    private final Supplier<String> traceIdSupplier;

    @Autowired
    public CommonExceptionHandler(Supplier<String> traceIdSupplier) {
        super(traceIdSupplier);
        this.traceIdSupplier = traceIdSupplier;
    }

    /**
     * Example: a 404 with message "x" gives the body {status: {code: 404, label: "Not Found"},
     * traceId: supplier value, errors: ["x"]} sent with HTTP status 404.
     */
    @Override
    protected ResponseEntity<Map<String, Object>> buildErrorResponse(HttpStatus status, Collection<String> messages) {
        final Map<String, Object> errorResponse = new HashMap<>();
        final Map<String, Object> statusResponse = new HashMap<>();
        statusResponse.put("code", status.value());
        statusResponse.put("label", status.getReasonPhrase());

        errorResponse.put("status", statusResponse);
        errorResponse.put("traceId", traceIdSupplier.get());
        errorResponse.put("errors", messages);

        return new ResponseEntity<>(errorResponse, status);
    }

    /**
     * Logs the exception's simple class name and the built response. Passing e as the last
     * argument lets SLF4J print its stack trace. The response is returned unchanged so a handler
     * can wrap its build call in this one.
     */
    ResponseEntity<Map<String, Object>>
    logClientException(Exception e, ResponseEntity<Map<String,Object>> response) {
        log.info("Client Error: {}\nSending client error response: {}",
                e.getClass().getSimpleName(), response, e);
        return response;
    }
    
    @ExceptionHandler(DataNotFoundException.class)
    public ResponseEntity<Map<String, Object>> handleDataNotFoundExceptions(Exception e) {

        final HttpStatus status = HttpStatus.NOT_FOUND;

        // List.of rejects null elements, so an exception whose message is null throws here instead
        // of producing an empty errors list.
        return logClientException(e, buildErrorResponse(status, List.of(e.getMessage())));
    }
    
    @ExceptionHandler(HandlerMethodValidationException.class)
	public ResponseEntity<Map<String, Object>> handleHandlerMethodValidationException(Exception e) {

		final HttpStatus status = HttpStatus.BAD_REQUEST;

		return logClientException(e, buildErrorResponse(status, List.of(e.getMessage())));
	}

}
