/*
 * Keeps values in one named Redisson map cache, looked up through the client with the configured
 * codec on every operation rather than held as a field. Entries stored with an expiry instant get
 * a per-entry time-to-live measured from the current clock, while plain puts set none. Reads
 * return null on a miss, and the supplier overload fills that gap without writing anything back.
 */
package io.taltenor.billing.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.codec.JsonJacksonCodec;

@Slf4j
public class RedissonCacheManager<K,T> implements CacheManager<K,T> {
    private final String cacheName;
    private final RedissonClient redissonClient;
    private final Codec codec;

    public RedissonCacheManager(String cacheName, RedissonClient redissonClient, ObjectMapper objectMapper) {
        // Builds a JSON codec from a copy of the mapper, so later changes to the caller's mapper
        // do not reach this cache.
        this(cacheName, redissonClient, new JsonJacksonCodec(objectMapper.copy()));
    }

    public RedissonCacheManager(String cacheName, RedissonClient redissonClient, Codec codec) {
        this.cacheName = cacheName;
        this.redissonClient = redissonClient;
        this.codec = codec;
    }

    @Override
    public void put(K cacheKey, T object) {
        var cache = getMapCache();
        cache.put(cacheKey, object);
    }

    @Override
    public void put(K cacheKey, T object, Instant expireAt) {
        // An expiry 5 s ahead gives a 5000 ms time-to-live; one already past gives a negative
        // duration, so nothing is stored and only a warning is logged.
        var duration = Duration.between(Instant.now(), expireAt);
        if (duration.isNegative()) {
            log.warn("Cannot store {} because the duration is negative", cacheKey);
            return;
        }
        getMapCache().put(cacheKey, object, duration.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public T get(K cacheKey) {
        var sessionCache = getMapCache();
        return sessionCache.get(cacheKey);
    }

    @Override
    public T get(K cacheKey, Supplier<T> defaultValue) {
        // The supplier runs on every miss, and its result is returned without being cached.
        return Optional.ofNullable(get(cacheKey)).orElseGet(defaultValue);
    }

    @Override
    public void remove(K cacheKey) {
        getMapCache().remove(cacheKey);
    }

    private RMapCache<K, T> getMapCache() {
        return redissonClient.getMapCache(cacheName, codec);
    }
}
