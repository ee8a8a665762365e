/*
 * Keeps SubscriptionConfig objects in an in-memory Caffeine cache keyed by plan id, and reads
 * NetSuite item configurations as JSON strings from the Spring environment on every call. get and
 * set are the only access to the cache; nothing here builds a config, so a miss stays a miss until
 * a caller stores one.
 */
package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.taltenor.billing.config.NetSuiteItemConfiguration;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Repository;

/**
 *   Holds the subscription configs built from Chargebee for an hour, and reads the NetSuite item configurations
 *   (a JSON document per provider, setting io.taltenor.billing.netsuite.item-config.{id}).
 */
@Slf4j
@Repository
public class SubscriptionConfigCacheRepository {

    /**
     * The prefix ends with a dot, so an id such as "abc" is looked up as
     * io.taltenor.billing.netsuite.item-config.abc.
     */
    public static final String NETSUITE_ITEM_CONFIG_PREFIX = "io.taltenor.billing.netsuite.item-config.";

    private final Environment environment;
    private final ObjectMapper objectMapper;
    private final Cache<String, SubscriptionConfig> subscriptionConfigCache;

    public SubscriptionConfigCacheRepository(Environment environment, ObjectMapper objectMapper) {
        this.environment = environment;
        this.objectMapper = objectMapper;
        // Entries expire 60 minutes after they were written, whether or not they are read in
        // between.
        this.subscriptionConfigCache = Caffeine.newBuilder()
                .expireAfterWrite(60L, TimeUnit.MINUTES)
                .build();
    }

    public Optional<SubscriptionConfig> get(String planId) {
        // Empty both for a plan never stored and for one whose entry has expired.
        return Optional.ofNullable(subscriptionConfigCache.getIfPresent(planId));
    }

    public void set(SubscriptionConfig subscriptionConfig) {
        // The config's own id is the key, so it must equal the plan id that get will be called
        // with; storing a second config with the same id replaces the first.
        subscriptionConfigCache.put(subscriptionConfig.getId(), subscriptionConfig);
    }

    public Optional<NetSuiteItemConfiguration> getNetSuiteItemConfig(String id) {
        String itemConfig = environment.getProperty(NETSUITE_ITEM_CONFIG_PREFIX + id);
        if (itemConfig == null) {
            log.warn("NetSuite item configuration not defined for : {}", id);
            return Optional.empty();
        }
        // A missing property and JSON that cannot be read both return empty, so the result alone
        // does not tell the two apart; only the log level does.
        try {
            return Optional.of(objectMapper.readValue(itemConfig, NetSuiteItemConfiguration.class));
        } catch (JsonProcessingException e) {
            log.error("Unable to read NetSuite item configuration for : {}", id, e);
            return Optional.empty();
        }
    }
}
