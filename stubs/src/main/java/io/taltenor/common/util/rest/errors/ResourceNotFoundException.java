// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.rest.errors;

import java.util.UUID;

import lombok.Getter;

/**
 * The resource with the given id does not exist (HTTP 404).
 */
@Getter
public class ResourceNotFoundException extends RuntimeException {

    private final UUID id;

    public ResourceNotFoundException(final UUID id) {
        super("Resource not found: " + id);
        this.id = id;
    }

    public ResourceNotFoundException(final UUID id, final Throwable cause) {
        super("Resource not found: " + id, cause);
        this.id = id;
    }
}
