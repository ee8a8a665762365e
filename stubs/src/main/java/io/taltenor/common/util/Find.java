// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util;

/**
 * Filter criteria for finding resources of type T.
 */
public interface Find<T> {
}
