// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.rest.errors;

/**
 * The caller may not do what it asked (HTTP 403).
 */
public class PermissionDeniedException extends RuntimeException {

    public PermissionDeniedException() {
        super("Permission denied");
    }
}
