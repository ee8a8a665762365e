package io.taltenor.billing.util;

/**
 * Thrown when requested data does not exist; answered with 404 by the controller advice.
 */
public class DataNotFoundException extends RuntimeException {

    public DataNotFoundException(final String message) {
        super(message);
    }
}
