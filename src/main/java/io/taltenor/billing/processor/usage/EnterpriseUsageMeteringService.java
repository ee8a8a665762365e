/*
 * Computes enterprise overage quantities for one billing period and records them as metered
 * overage entries. postEnterpriseSubscriptionOverage resolves the plan's metering config and
 * subscription config once. For each contract, it then pairs the enterprise subscription's item
 * quantities with the contract's overage subscriptions, so that each one carries an entitled
 * quantity. Each overage subscription is routed by item: dataGb sums network data usage into
 * gibibytes, and every other item totals network component counts, then subtracts the entitled and
 * exemption quantities. A step with no networks, usage, price id or positive overage yields null,
 * which is filtered out before meteredOverageService.create is called.
 */
package io.taltenor.billing.processor.usage;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.config.UsageMeteringConfig;
import io.taltenor.billing.controller.MeteredOverageController;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.overage.MeteredOverageService;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionBase;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionItem;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;
import io.taltenor.common.util.RestServiceClient;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service built on UsageMeteringService, which supplies the usageMeteringConfigs map,
 * subscriptionConfigService, NETWORK_CONTROLLER_QTY and the network and usage lookups used here.
 */
@Slf4j
@Service
public class EnterpriseUsageMeteringService extends UsageMeteringService {

    /**
     * Milliseconds in a second; subtracted from the period end so each entry is stamped one second
     * before toTimeEpochMs.
     */
    public static final int ONE_SECOND = 1000;
    /**
     * 1024 cubed is 1,073,741,824, which still fits in an int (maximum 2,147,483,647); dividing a
     * double byte total by it gives gibibytes.
     */
    public static final int BYTES_TO_GIBIBYTE = 1024 * 1024 * 1024;

    /**
     * Looks up the enterprise subscription for a contract's product id.
     */
    private final EnterpriseSubscriptionService enterpriseSubscriptionService;
    /**
     * Supplies the overage subscriptions that belong to each contract.
     */
    private final OverageSubscriptionService overageSubscriptionService;
    /**
     * Supplies price ids for overage subscriptions and persists the resulting metered overage
     * entries.
     */
    private final MeteredOverageService meteredOverageService;

    /**
     * Shared dependencies and the core and entitlement service URLs go to UsageMeteringService;
     * only the three enterprise-specific services are kept as fields here.
     */
    @Autowired
    public EnterpriseUsageMeteringService(ContractService contractService, SubscriptionConfigService subscriptionConfigService, Map<String, UsageMeteringConfig> usageMeteringConfigMap, EnterpriseSubscriptionService enterpriseSubscriptionService, OverageSubscriptionService overageSubscriptionService, MeteredOverageService meteredOverageService, BillableResourceService billableResourceService, InterServiceTokenProvider interServicetokenProvider, RestServiceClient restServiceClient, @Value("${io.taltenor.core.serviceUrl}") String coreSvcBaseUrl, @Value("${io.taltenor.entitlement.serviceUrl}") String entitlementSvcBaseUrl,
 @Value("${io.taltenor.core.serviceUrlv3}") String coreServiceUrlv3) {
        super(contractService, billableResourceService, subscriptionConfigService, usageMeteringConfigMap, interServicetokenProvider, restServiceClient, coreSvcBaseUrl, entitlementSvcBaseUrl, coreServiceUrlv3);
        this.enterpriseSubscriptionService = enterpriseSubscriptionService;
        this.overageSubscriptionService = overageSubscriptionService;
        this.meteredOverageService = meteredOverageService;
    }

    /**
     * Throws IllegalArgumentException before any contract is read when the plan has no metering
     * config. Entries are created one by one as the stream runs, so an exception raised for a
     * later contract leaves the earlier entries already created.
     */
    public void postEnterpriseSubscriptionOverage(@NotNull String planId, @NotNull Long fromTimeEpochMs, @NotNull Long toTimeEpochMs, @NotNull List<Contract> contracts) {
        UsageMeteringConfig usageMeteringConfig = usageMeteringConfigs.get(planId);
        if (usageMeteringConfig == null) {
            throw new IllegalArgumentException(String.format("Usage metering config not found for plan %s", planId));
        }
        // Resolved once and reused for every contract's subscription lookup.
        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(planId, ChargebeePlan.PlanType.Enterprise);

        contracts
                .stream()
                .map(contract -> {
                    log.info("Usage metering for enterprise subscription : {} for contract id : {} started. Finding usage from : {}, to : {}", contract.getProductId(), contract.getId(), Instant.ofEpochMilli(fromTimeEpochMs).toString(), Instant.ofEpochMilli(toTimeEpochMs).toString());
                    // Each contract yields its overage subscriptions with entitled quantities
                    // filled in, or an empty set when there is nothing to meter.
                    return mapEntitledQtyToOverageSubscription(enterpriseSubscriptionService.getSubscription(contract.getProductId(), subscriptionConfig),
                            overageSubscriptionService.find(new ArrayList<>(List.of(contract.getId())), true));
                })
                .filter(overageSubscriptions -> !CollectionUtils.isEmpty(overageSubscriptions))
                .flatMap(Collection::stream)
                .map(overageSubscription -> mapOverageToSubscription(fromTimeEpochMs, toTimeEpochMs, overageSubscription, usageMeteringConfig))
                .filter(Objects::nonNull)
                .forEach(createMeteredOverageEntry -> {
                            log.info("Creating overage entry : {}", createMeteredOverageEntry);
                            // The key is the overage subscription; the value holds the quantity,
                            // the timestamp and the description to record.
                            meteredOverageService.create(createMeteredOverageEntry.getKey(), createMeteredOverageEntry.getValue());
                        }
                );
    }

    /**
     * Returns only overage subscriptions that end up with an entitled quantity, so the component
     * path can unbox getEntitledQuantity without a null check.
     */
    private Set<OverageSubscription> mapEntitledQtyToOverageSubscription(Optional<Subscription> subscription, Set<OverageSubscription> overageSubscriptions) {

        // Metering for the contract stops in three cases: the subscription is missing, there are
        // no overage subscriptions, or the status is neither ACTIVE nor NON_RENEWING (compared
        // case-insensitively). A null status is let through.
        if (subscription.isEmpty() || CollectionUtils.isEmpty(overageSubscriptions)
                || (subscription.get().getStatus() != null && !subscription.get().getStatus().equalsIgnoreCase(SubscriptionStatus.ACTIVE.name())
                && !subscription.get().getStatus().equalsIgnoreCase(SubscriptionStatus.NON_RENEWING.name()))) {

            return Collections.emptySet();
        }

        Set<OverageSubscription> entQtyMappedOverageSubscriptions = subscription.get()
                .getSubscription_items().entrySet()
                .stream()
                .map(subscriptionItemQty -> {
                    // Item keys carry a Quantity suffix, so endpointQuantity becomes endpoint;
                    // keys that do not name an OverageSubscriptionItem constant are logged and
                    // skipped.
                    try {
                        OverageSubscriptionItem.valueOf(subscriptionItemQty.getKey().replace("Quantity", ""));
                    } catch (IllegalArgumentException ile) {
                        log.warn("{} is not defined as an overage subscription item", subscriptionItemQty.getKey());
                        return null;
                    }
                    OverageSubscriptionItem overageSubscriptionItem = OverageSubscriptionItem.valueOf(subscriptionItemQty.getKey().replace("Quantity", ""));

                    // If several overage subscriptions share the item, only the first one found is
                    // used.
                    Optional<OverageSubscription> overageSubscriptionForItem = overageSubscriptions
                            .stream()
                            .filter(overageSubscription -> overageSubscription.getSubscriptionItem().equals(overageSubscriptionItem))
                            .findFirst();

                    if (overageSubscriptionForItem.isEmpty()) {
                        return null;
                    } else if (overageSubscriptionForItem.get().getEntitledQuantity() != null) {
                        return overageSubscriptionForItem.get();
                    } else {
                        // Otherwise a builder copy takes the item's quantity as its entitled
                        // quantity, leaving the stored object unchanged.
                        return overageSubscriptionForItem.get().toBuilder().entitledQuantity(Integer.valueOf(subscriptionItemQty.getValue())).build();
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Ids of the subscriptions already kept, so the pass below adds no second entry for the
        // same overage subscription.
        List<UUID> entQtyMappedOverageSubscriptionIds = entQtyMappedOverageSubscriptions.stream().map(OverageSubscriptionBase::getId).toList();

        // Add overage subscriptions that do not have a corresponding entitlement quantity but have a custom entitlement quantity.
        overageSubscriptions.stream()
                .filter(overageSubscription -> !entQtyMappedOverageSubscriptionIds.contains(overageSubscription.getId()))
                .filter(overageSubscription -> overageSubscription.getEntitledQuantity() != null)
                .forEach(entQtyMappedOverageSubscriptions::add);

        return entQtyMappedOverageSubscriptions;
    }

    /**
     * Returns null when the contract has no chargeable networks; dataGb is priced on transferred
     * data, and every other item on component counts.
     */
    private AbstractMap.SimpleEntry<OverageSubscription, MeteredOverageController.CreateMeteredOverage> mapOverageToSubscription(Long fromTimeEpochMs, Long toTimeEpochMs, OverageSubscription overageSubscription, UsageMeteringConfig usageMeteringConfig) {

        List<Network> networks = getChargeableNetworks(overageSubscription.getContractId());

        if (CollectionUtils.isEmpty(networks)) {
            return null;
        }

        if (overageSubscription.getSubscriptionItem().equals(OverageSubscriptionItem.dataGb)) {
            return mapDataUsageToSubscription(overageSubscription, networks, fromTimeEpochMs, toTimeEpochMs);
        }
        return mapComponentOverageToSubscription(overageSubscription, usageMeteringConfig, networks, fromTimeEpochMs, toTimeEpochMs);
    }


    /**
     * Overage is the component total minus the entitled quantity, then minus any exemption. For
     * example, 12 endpoints with 10 entitled and 1 exempt posts 1, while 2 exempt leaves 0 and
     * posts nothing.
     */
    private AbstractMap.SimpleEntry<OverageSubscription, MeteredOverageController.CreateMeteredOverage> mapComponentOverageToSubscription(OverageSubscription overageSubscription, UsageMeteringConfig usageMeteringConfig, List<Network> networks, Long fromTimeEpochMs, Long toTimeEpochMs) {

        log.info("Finding usage for item : {} in overage subscription : {}", overageSubscription.getSubscriptionItem().name(), overageSubscription.getId());

        NetworkComponentUsage networkComponentUsages = getNetworkComponentUsage(networks, fromTimeEpochMs, toTimeEpochMs);
        if (networkComponentUsages == null) {
            return null;
        }

        // Without a price id for the item, nothing is posted.
        Optional<String> platformComponentsPriceId = meteredOverageService.getMeteredItemPriceId(overageSubscription);
        if (platformComponentsPriceId.isEmpty()) {
            return null;
        }

        int averageComponentUsage = getAverageComponentUsage(overageSubscription.getSubscriptionItem(), usageMeteringConfig, networkComponentUsages);

        // A total that does not exceed the entitled quantity gives no entry; the entitled quantity
        // is non-null here because mapEntitledQtyToOverageSubscription only passes subscriptions
        // that have one.
        if (averageComponentUsage >= 1 && averageComponentUsage > overageSubscription.getEntitledQuantity()) {
            averageComponentUsage = averageComponentUsage - overageSubscription.getEntitledQuantity();
            if (overageSubscription.getExemptionQuantity() != null) {
                averageComponentUsage = averageComponentUsage - overageSubscription.getExemptionQuantity();
            }
            // The exemption can bring the remainder below one, in which case nothing is posted.
            if (averageComponentUsage < 1) {
                return null;
            }
            // The description embeds each Network's Lombok-generated toString.
            return new AbstractMap.SimpleEntry<>(overageSubscription, new MeteredOverageController.CreateMeteredOverage(overageSubscription.getId(), (double) averageComponentUsage, Instant.ofEpochMilli(toTimeEpochMs - ONE_SECOND), "Component overage posted for networks  : " + networks));

        } else {
            return null;
        }
    }

    /**
     * Sums one value per aggregated usage entry, chosen by item and config. network adds
     * NETWORK_CONTROLLER_QTY per entry only when network controllers are included. publicGateway
     * and privateGateway count registered routers only under registeredComponentsOnly, and 0
     * otherwise. gateway and endpoint switch between registered and total counts. For example, two
     * entries with 3 and 4 registered endpoints give 7 under registeredComponentsOnly.
     */
    private int getAverageComponentUsage(OverageSubscriptionItem overageSubscriptionItem, UsageMeteringConfig usageMeteringConfig, NetworkComponentUsage networkComponentUsages) {
        return switch (overageSubscriptionItem) {
            case network ->
                    networkComponentUsages.getAggregatedNetworkComponentUsage().stream().mapToInt(aggregatedNetworkComponentUsage -> usageMeteringConfig.isIncludeNetworkController() ? NETWORK_CONTROLLER_QTY : 0).sum();
            case publicGateway ->
                    networkComponentUsages.getAggregatedNetworkComponentUsage().stream().mapToInt(aggregatedNetworkComponentUsage -> usageMeteringConfig.isRegisteredComponentsOnly() ? aggregatedNetworkComponentUsage.getRegisteredCloudRouterQuantity() : 0).sum();
            case privateGateway ->
                    networkComponentUsages.getAggregatedNetworkComponentUsage().stream().mapToInt(aggregatedNetworkComponentUsage -> usageMeteringConfig.isRegisteredComponentsOnly() ? aggregatedNetworkComponentUsage.getRegisteredPrivateRouterQuantity() : 0).sum();
            case gateway -> networkComponentUsages.getAggregatedNetworkComponentUsage().stream().mapToInt(aggregatedNetworkComponentUsage -> usageMeteringConfig.isRegisteredComponentsOnly() ? aggregatedNetworkComponentUsage.getRegisteredRouterQuantity() : aggregatedNetworkComponentUsage.getRouterQuantity()).sum();
            case endpoint ->
                    networkComponentUsages.getAggregatedNetworkComponentUsage().stream().mapToInt(aggregatedNetworkComponentUsage -> usageMeteringConfig.isRegisteredComponentsOnly() ? aggregatedNetworkComponentUsage.getRegisteredEndpointQuantity() : aggregatedNetworkComponentUsage.getEndpointQuantity()).sum();
            // Any other item totals 0, which the caller turns into no entry.
            default -> 0;
        };
    }

    /**
     * Posts the full data volume with no entitled or exemption deduction; an absent or empty usage
     * result posts nothing.
     */
    private AbstractMap.SimpleEntry<OverageSubscription, MeteredOverageController.CreateMeteredOverage> mapDataUsageToSubscription(OverageSubscription overageSubscription, List<Network> networks, Long fromTimeEpochMs, Long toTimeEpochMs) {
        log.info("Finding usage for item : {} in overage subscription : {}", overageSubscription.getSubscriptionItem().name(), overageSubscription.getId());
        NetworkDataUsage networkDataUsage = getNetworkDataUsage(networks, fromTimeEpochMs, toTimeEpochMs);
        log.info("Network data usage results : {}", networkDataUsage);
        if (networkDataUsage == null || CollectionUtils.isEmpty(networkDataUsage.getAggregatedNetworkDataUsage())) {
            return null;
        }
        Optional<String> platformComponentsPriceId = meteredOverageService.getMeteredItemPriceId(overageSubscription);
        if (platformComponentsPriceId.isEmpty()) {
            return null;
        }
        // Example: 2,147,483,648 bytes summed across entries becomes 2.0 GiB after the division
        // below.
        double sumDataUsage = networkDataUsage.getAggregatedNetworkDataUsage().stream().mapToDouble(NetworkDataUsage.AggregatedNetworkDataUsage::getDataQuantity).sum();
        return new AbstractMap.SimpleEntry<>(overageSubscription, new MeteredOverageController.CreateMeteredOverage(overageSubscription.getId(), sumDataUsage / BYTES_TO_GIBIBYTE, Instant.ofEpochMilli(toTimeEpochMs - ONE_SECOND), "Data Usage posted for networks  : " + networks));
    }
}
