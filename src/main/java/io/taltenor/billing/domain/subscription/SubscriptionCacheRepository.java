/*
 * Caches subscriptions as JSON text in the SubscriptionCache table, one row per subscriptionId
 * key. Each write deletes any existing row for the key, serializes the object and inserts a fresh
 * row with a random UUID and an optional expiry instant. Each read looks rows up by key and
 * returns empty unless exactly one row matches. It deserializes the stored text only while that
 * row is unexpired. Subscription and NetSuiteSubscription share the same table and key column, so
 * a caller must read with the type that was written for that key.
 */
package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscription;
import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Repository
@Slf4j
public class SubscriptionCacheRepository extends CommonBeanRepository<SubscriptionCacheModel, UUID>{



	/*
	 * CacheKey
	 */
	public static final String SUBSCRIPTION_CACHE_KEY = "subscriptionId";

	/**
	 * This uses a single mapper with default settings, so the stored JSON follows each class's own
	 * Jackson annotations, such as the camelCase names on Subscription.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	public SubscriptionCacheRepository(@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
		// The ORM metadata is built from SubscriptionCacheModel's constructor, with "id" as the
		// key column and "SubscriptionCache" as the table.
		super(dataSource, OrmMetadata.fromConstructor(SubscriptionCacheModel.class, "id", "SubscriptionCache"), BeanConstructorRowMapper.from(SubscriptionCacheModel.class));
	}

	public Optional<Subscription> get(@NotNull String subscriptionKey) {
		return get(subscriptionKey, Subscription.class);
	}

	public Optional<NetSuiteSubscription> getSubscription(@NotNull String subscriptionKey) {
		return get(subscriptionKey, NetSuiteSubscription.class);
	}

	private <T> Optional<T> get(String subscriptionKey, Class<T> type) {
		Set<SubscriptionCacheModel> subscriptionModel = super.find(FlatWhere.column(SUBSCRIPTION_CACHE_KEY,Operators.eq(subscriptionKey)));

		// Finding no row, or more than one row for a key, is treated as a cache miss rather than
		// an error.
		if(CollectionUtils.isEmpty(subscriptionModel) || subscriptionModel.size() > 1)
			return Optional.empty();
		// transform returns null for a row that is expired, has no payload or fails to parse, and
		// ofNullable turns that into empty.
		return Optional.ofNullable(transform(subscriptionModel.iterator().next(), type));
	}

	public void remove(@NotNull String cacheKey) {
		super.delete(FlatWhere.column(SUBSCRIPTION_CACHE_KEY,cacheKey));
	}

	@Transactional
	public Optional<Subscription> set(@NotNull Subscription subscription) {
		// With no time-to-live, expiresAt stays null, and transform treats such a row as never
		// expiring.
		SubscriptionCacheModel subscriptionCacheModel = insert(subscription.getId(), subscription,null);
		// The caller's own object is returned, and the result is empty only when serialization
		// failed.
		return Optional.ofNullable(subscriptionCacheModel !=null ? subscription:null);
	}

	@Transactional
	public Optional<NetSuiteSubscription> set(@NotNull NetSuiteSubscription subscription) {
		// The cache key is the nested subscription id converted to a string.
		SubscriptionCacheModel subscriptionCacheModel = insert(String.valueOf(subscription.getSubscription().getId()), subscription, null);
		return Optional.ofNullable(subscriptionCacheModel !=null ? subscription:null);
	}

	@Transactional 
	public Optional<Subscription> set(@NotNull Subscription subscription, @NotNull Duration timeToLive) {
		SubscriptionCacheModel subscriptionCacheModel = insert(subscription.getId(), subscription,timeToLive);
		return Optional.ofNullable(subscriptionCacheModel !=null ? subscription:null);
	}

	private SubscriptionCacheModel insert(String cacheKey, Object subscription, Duration timeToLive) {
		// The old row is deleted first, so a key never has two rows. If serialization then fails,
		// nothing is inserted and the key reads as a miss.
		super.delete(FlatWhere.column(SUBSCRIPTION_CACHE_KEY,cacheKey));	
		String subscriptionStr;
		try {
			subscriptionStr = jsonMapper.writeValueAsString(subscription);
		} catch (IOException e) {
			log.error("Unable to insert subscription into cache, Error parsing subscription info ", e);
			return null; 
		}
		// The time-to-live is truncated to whole seconds; for example, a duration of 90.5 seconds
		// gives an expiry 90 seconds from now.
		return (timeToLive == null) ? super.create("id", UUID.randomUUID(), SUBSCRIPTION_CACHE_KEY, cacheKey, "subscription", subscriptionStr)
				: super.create("id", UUID.randomUUID(), SUBSCRIPTION_CACHE_KEY, cacheKey, "subscription", subscriptionStr, "expiresAt", Instant.now().plusSeconds(timeToLive.toSeconds()));
	}

	private <T> T transform(SubscriptionCacheModel subscriptionCacheModel, Class<T> type) {
		T subscription = null;
		try {
			// isBefore is strict, so an entry counts as expired at exactly its expiresAt instant.
			if (subscriptionCacheModel.getSubscription()!= null && (subscriptionCacheModel.getExpiresAt() == null || Instant.now().isBefore(subscriptionCacheModel.getExpiresAt())))
				subscription = jsonMapper.readValue(subscriptionCacheModel.getSubscription(), type);
		} catch (IOException e) {
			log.error("Error parsing subscription info ", e);
			return null;
		}
		return subscription;
	}

}
