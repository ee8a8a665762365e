/*
 * Contract for a keyed cache of values, with optional per-entry expiry and supplier fallback on
 * miss.
 */
package io.taltenor.billing.cache;

import java.time.Instant;
import java.util.function.Supplier;

public interface CacheManager<K,T> {
    void put(K cacheKey, T object);

    void put(K cacheKey, T object, Instant expireAt);

    T get(K cacheKey);

    T get(K cacheKey, Supplier<T> defaultValue);

    void remove(K cacheKey);
}
