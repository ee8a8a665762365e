package io.taltenor.billing.util;

import io.taltenor.common.util.RestServiceClient;

import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ClientUtils {

    private ClientUtils() {
    }

    /**
     * Runs a request with a new {@link RestServiceClient.Capture}. A response the request hushes is captured
     * (and logged) instead of thrown, and the request's result is then null.
     */
    public static <T> T tryWithCapture(final Function<RestServiceClient.Capture, T> request) {
        final RestServiceClient.Capture capture = new RestServiceClient.Capture();
        final T result = request.apply(capture);
        if (capture.getResponse() != null) {
            log.warn("Request answered with status {} : {}", capture.getResponse().getStatusCode(), capture.getResponse().getBody());
        }
        return result;
    }
}
