/*
 * Builds a plan's SubscriptionConfig from its plan settings and its Chargebee item prices, caching
 * it through SubscriptionConfigCacheRepository. getSubscriptionConfig first checks that the plan
 * exists with the requested type, then returns the cached config or builds one. Building makes one
 * catalog call for the plan and one per entitled item. Each price becomes a CURRENCY_FREQUENCY key
 * through toPriceConfig and billingFrequency, and those keys also give the supported currencies
 * and frequencies.
 */
package io.taltenor.billing.domain.subscription;

import com.chargebee.models.ItemPrice;

import io.taltenor.billing.chargebee.ChargebeeProductCatalogService;
import io.taltenor.billing.config.ChargebeePlan;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 *   Builds the subscription config of a plan from the plan settings (io.taltenor.billing.chargebee.plans) and the item prices
 *   of the plan and its entitled items in Chargebee.
 */
@Slf4j
@Service
public class SubscriptionConfigService {

    /**
     * Plan settings keyed by plan id; only plans present here can be resolved.
     */
    private final Map<String, ChargebeePlan> chargebeePlanMap;
    private final ChargebeeProductCatalogService chargebeeProductCatalogService;
    private final SubscriptionConfigCacheRepository subscriptionConfigCacheRepository;

    public SubscriptionConfigService(Map<String, ChargebeePlan> chargebeePlanMap,
                                     ChargebeeProductCatalogService chargebeeProductCatalogService,
                                     SubscriptionConfigCacheRepository subscriptionConfigCacheRepository) {
        this.chargebeePlanMap = chargebeePlanMap;
        this.chargebeeProductCatalogService = chargebeeProductCatalogService;
        this.subscriptionConfigCacheRepository = subscriptionConfigCacheRepository;
    }

    public SubscriptionConfig getSubscriptionConfig(String planId, ChargebeePlan.PlanType planType) {
        ChargebeePlan chargebeePlan = planId == null ? null : chargebeePlanMap.get(planId);
        // A null or unknown plan id, or a plan of a different type, throws
        // IllegalArgumentException before any cache or Chargebee access; planType itself must not
        // be null.
        if (chargebeePlan == null || !planType.equals(chargebeePlan.getType())) {
            throw new IllegalArgumentException(String.format("Subscription config not found for %s plan : %s", planType, planId));
        }
        return subscriptionConfigCacheRepository.get(planId).orElseGet(() -> {
            SubscriptionConfig subscriptionConfig = buildSubscriptionConfig(planId, chargebeePlan);
            // a plan without prices (Chargebee not reachable) is built again on the next call
            if (!subscriptionConfig.getBasePrice().isEmpty()) {
                subscriptionConfigCacheRepository.set(subscriptionConfig);
            }
            return subscriptionConfig;
        });
    }

    /**
     * Every plan of the type is resolved through getSubscriptionConfig, so this may call Chargebee
     * once per uncached plan, and one failing plan fails the whole map.
     */
    public Map<String, SubscriptionConfig> listSubscriptionConfig(ChargebeePlan.PlanType planType) {
        return chargebeePlanMap.entrySet().stream()
                .filter(plan -> planType.equals(plan.getValue().getType()))
                .collect(Collectors.toMap(Map.Entry::getKey, plan -> getSubscriptionConfig(plan.getKey(), planType)));
    }

    private SubscriptionConfig buildSubscriptionConfig(String planId, ChargebeePlan chargebeePlan) {
        List<ItemPrice> planPrices = chargebeeProductCatalogService.getItemPrice(planId);
        Map<String, SubscriptionConfig.PriceConfig> basePrice = toPriceConfig(planPrices);

        Map<String, SubscriptionConfig.ItemConfig> itemPrice = new HashMap<>();
        // One catalog call per entitled item; two entitled items with the same id leave only the
        // later one in the map.
        chargebeePlan.getEntitledItems().forEach(entitledItem -> itemPrice.put(entitledItem.getId(), SubscriptionConfig.ItemConfig.builder()
                .id(entitledItem.getId())
                .name(entitledItem.getName())
                .unit(entitledItem.getUnit())
                .metered(entitledItem.isMetered())
                .itemPrice(toPriceConfig(chargebeeProductCatalogService.getItemPrice(entitledItem.getId())))
                .build()));

        // Currency is the text before the first underscore and frequency the rest, so
        // "EUR_HALF_YEARLY" gives "EUR" and "HALF_YEARLY"; with no base prices, both sets are
        // empty.
        SubscriptionConfig subscriptionConfig = SubscriptionConfig.builder()
                .id(planId)
                .type(chargebeePlan.getType())
                .basePrice(basePrice)
                .itemPrice(itemPrice)
                .supportedCurrency(basePrice.keySet().stream().map(priceKey -> priceKey.split("_", 2)[0]).collect(Collectors.toSet()))
                .supportedBillingFrequency(basePrice.keySet().stream().map(priceKey -> priceKey.split("_", 2)[1]).collect(Collectors.toSet()))
                .build();
        log.info("Subscription config built for plan : {} : {}", planId, subscriptionConfig);
        return subscriptionConfig;
    }

    // Item prices keyed by CURRENCY_FREQUENCY, e.g. USD_MONTHLY
    private Map<String, SubscriptionConfig.PriceConfig> toPriceConfig(List<ItemPrice> itemPrices) {
        // Prices with a null status count as active, and currency codes are upper-cased with
        // Locale.ROOT. Prices with no known frequency are skipped, and two prices with the same
        // currency and frequency leave only the last one seen.
        Map<String, SubscriptionConfig.PriceConfig> priceConfig = new HashMap<>();
        itemPrices.stream()
                .filter(itemPrice -> itemPrice.status() == null || ItemPrice.Status.ACTIVE.equals(itemPrice.status()))
                .forEach(itemPrice -> billingFrequency(itemPrice).ifPresent(frequency ->
                        priceConfig.put(itemPrice.currencyCode().toUpperCase(Locale.ROOT) + "_" + frequency.name(),
                                new SubscriptionConfig.PriceConfig(itemPrice.id()))));
        return priceConfig;
    }

    private static Optional<BillingFrequency> billingFrequency(ItemPrice itemPrice) {
        // Without both a period unit and a period the price has no frequency and is left out of
        // the config.
        if (itemPrice.periodUnit() == null || itemPrice.period() == null) {
            return Optional.empty();
        }
        // Everything is converted to months: MONTH with period 6 gives 6, YEAR with period 1 gives
        // 12, and any other unit gives 0.
        int months = switch (itemPrice.periodUnit()) {
            case MONTH -> itemPrice.period();
            case YEAR -> itemPrice.period() * 12;
            default -> 0;
        };
        // Only 1, 3, 4, 5, 6 and 12 months map to a frequency; for example YEAR with period 2 is
        // 24 months and yields empty.
        return Optional.ofNullable(switch (months) {
            case 1 -> BillingFrequency.MONTHLY;
            case 3 -> BillingFrequency.QUARTERLY;
            case 4 -> BillingFrequency.TRIANNUAL;
            case 5 -> BillingFrequency.FIVE_MONTHS;
            case 6 -> BillingFrequency.HALF_YEARLY;
            case 12 -> BillingFrequency.YEARLY;
            default -> null;
        });
    }
}
