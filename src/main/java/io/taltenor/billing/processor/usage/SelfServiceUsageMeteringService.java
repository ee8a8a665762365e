/*
 * Computes monthly network-component usage for self-service subscriptions on one plan and posts it
 * to each matching subscription as a metered-item usage record. The public entry method validates
 * the plan's metering and subscription configuration, resolves one subscription per contract, and
 * keeps only active or non-renewing ones. For each one, it uses the parent class to find the
 * networks billed under it and their component usage, picks the platform-components price, and
 * sums the usage into one quantity. Resolving subscriptions and metered items and adding the usage
 * all go through the self-service subscription service.
 */
package io.taltenor.billing.processor.usage;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.billing.config.ChargebeePlan.PlanType;
import io.taltenor.billing.config.UsageMeteringConfig;
import io.taltenor.billing.controller.SelfServiceSubscriptionController.CreateUsage;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.SelfServiceSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.common.util.RestServiceClient;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Self-service specialisation of the usage metering base. All network lookups, usage queries and
 * the plan-keyed metering configs come from the parent, and this class adds subscription
 * resolution and usage posting.
 */
@Slf4j
@Service
public class SelfServiceUsageMeteringService extends UsageMeteringService {
    /**
     * Used for three things: fetching a contract's subscription, listing a subscription's metered
     * items, and recording the computed usage.
     */
    private final SelfServiceSubscriptionService selfServiceSubscriptionService;

    /**
     * Everything except the subscription service is handed to the parent, including the core,
     * entitlement and v3 core base URLs that the parent turns into its endpoint templates.
     */
    @Autowired
    public SelfServiceUsageMeteringService(SubscriptionConfigService subscriptionConfigService,
                                           Map<String, UsageMeteringConfig> usageMeteringConfigMap,
                                           SelfServiceSubscriptionService selfServiceSubscriptionService,
                                           BillableResourceService billableResourceService,
                                           ContractService contractService,
                                           InterServiceTokenProvider interServicetokenProvider,
                                           RestServiceClient restServiceClient,
                                           @Value("${io.taltenor.core.serviceUrl}") String coreSvcBaseUrl,
                                           @Value("${io.taltenor.entitlement.serviceUrl}") String entitlementSvcBaseUrl,
                                           @Value("${io.taltenor.core.serviceUrlv3}") String coreSvcBaseUrlv3) {
        super(contractService, billableResourceService, subscriptionConfigService,
                usageMeteringConfigMap, interServicetokenProvider, restServiceClient,
                coreSvcBaseUrl, entitlementSvcBaseUrl, coreSvcBaseUrlv3);
        this.selfServiceSubscriptionService = selfServiceSubscriptionService;
    }

    /**
     * Sends one usage record per qualifying subscription for the window from fromTimeEpochMs to
     * toTimeEpochMs. Returns silently when the plan has no metered items, and throws
     * IllegalArgumentException when the plan has no metering config. Only the add step is wrapped
     * in try/catch, so one subscription's posting error is logged and the rest still proceed,
     * while exceptions raised during lookup or mapping propagate out of the stream.
     */
    public void postSelfServiceSubscriptionNetworkComponentUsage(String planId,
                                                                 Long fromTimeEpochMs, Long toTimeEpochMs,
                                                                 List<Contract> contracts) {
        // usageMeteringConfigs is keyed by each config's own plan id, which the parent constructor
        // sets, so planId must match UsageMeteringConfig.getPlanId().
        UsageMeteringConfig usageMeteringConfig = usageMeteringConfigs.get(planId);
        if (Objects.isNull(usageMeteringConfig)) {
            throw new IllegalArgumentException(String.format("Usage metering config not found for plan %s", planId));
        }
        final SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(planId, PlanType.SelfService);
        log.info("Usage metering for self service plan : {} started. Finding usage from : {}, to : {}",
                planId, Instant.ofEpochMilli(fromTimeEpochMs).toString(), Instant.ofEpochMilli(toTimeEpochMs).toString());
        // Counts the item prices flagged as metered. With zero there is nothing to bill, so the
        // method logs an error and stops before any remote call.
        final long meteredItemCount = subscriptionConfig.getItemPrice().entrySet().stream()
                .filter(itemConfigEntry -> itemConfigEntry.getValue().isMetered()).count();
        if (meteredItemCount < 1) {
            log.error("Skipping usage metering as the plan : {} does not have any metered components",
                    planId);
            return;
        }
        log.info("Getting subscription details for contracts : {}", contracts);
        final List<Subscription> selfServiceSubscriptionByPlan = findSelfServiceSubscriptionByPlan(planId, contracts);
        // Status is compared case-insensitively against the enum names, so "active" or
        // "Non_Renewing" also pass. A null status, or any other status, drops the subscription.
        selfServiceSubscriptionByPlan.stream()
                .filter(subscription -> Objects.nonNull(subscription.getStatus()) &&
                        (subscription.getStatus().equalsIgnoreCase(SubscriptionStatus.ACTIVE.name()) ||
                                subscription.getStatus().equalsIgnoreCase(SubscriptionStatus.NON_RENEWING.name())))
                .map(subscription -> {
                    log.info("Getting component usage info for subscription : {}", subscription.getId());
                    return mapUsageToSubscription(fromTimeEpochMs, toTimeEpochMs, subscriptionConfig,
                            subscription, usageMeteringConfig);
                })
                .filter(Objects::nonNull)
                .forEach(createUsageEntry -> {
                    log.info("Adding usage : {} to subscription", createUsageEntry);
                    try {
                        selfServiceSubscriptionService.addUsageForMeteredItem(createUsageEntry.getKey(),
                                subscriptionConfig, createUsageEntry.getValue());
                    } catch (Exception e) {
                        log.error("Error occurred while adding usage records : ", e);
                    }
                });
    }

    /**
     * Returns one Subscription per contract and preserves the contract order. Null or empty
     * contracts give a new empty list without fetching the subscription config.
     */
    private List<Subscription> findSelfServiceSubscriptionByPlan(final String planId,
                                                                 final Collection<Contract> contracts) {
        if (CollectionUtils.isEmpty(contracts)) {
            return new ArrayList<>();
        }
        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(planId, PlanType.SelfService);
        return contracts.stream()
                .map(contract -> {
                    // Looks up by the contract's product id. If nothing is found, a placeholder
                    // Subscription is built from the contract's product, provider and account
                    // fields, with every other constructor argument null except the final flag.
                    Optional<Subscription> optionalSubscription = selfServiceSubscriptionService
                            .getSubscription(contract.getProductId(), subscriptionConfig);
                    return optionalSubscription.orElseGet(() ->
                            new Subscription(contract.getProductId(), contract.getProductName(),
                                    contract.getProviderId(), contract.getAccountId().toString(),
                                    null, null, null, null, null,
                                    null, null, null, null, null,
                                    null, null, null, null, null,
                                    null, null, null, null, null,
                                    true)
                    );
                }).collect(Collectors.toList());
    }

    /**
     * Builds a (subscription id, CreateUsage) pair, or returns null at the first missing piece.
     * The CreateUsage carries the price id, the summed component count as a long, toTimeEpochMs,
     * and a description listing the networks.
     */
    private AbstractMap.SimpleEntry<String, CreateUsage> mapUsageToSubscription(final Long fromTimeEpochMs, final Long toTimeEpochMs,
                                                                                final SubscriptionConfig subscriptionConfig,
                                                                                final Subscription subscription,
                                                                                final UsageMeteringConfig usageMeteringConfig) {
        // The parent resolves the subscription's contract, and throws DataNotFoundException if
        // none exists. It returns an empty list when the contract has no billable resources, and
        // the isEmpty check also covers null.
        List<Network> networks = getChargeableNetworks(subscription);
        if (CollectionUtils.isEmpty(networks)) {
            return null;
        }
        NetworkComponentUsage networkComponentUsages = getNetworkComponentUsage(networks, fromTimeEpochMs, toTimeEpochMs);
        if (Objects.isNull(networkComponentUsages)) {
            return null;
        }
        // Takes the first metered item named "platformComponentsQuantity" that has a price id
        // ending in "USD-Monthly". Items without such a price map to null and are filtered out, so
        // a later matching item can still supply the id.
        final Optional<String> platformComponentsPriceId = selfServiceSubscriptionService
                .getSubscriptionMeteredItems(subscription.getId(), subscriptionConfig)
                .stream()
                .filter(meteredItem -> meteredItem.getName().equals("platformComponentsQuantity"))
                .map(meteredItem ->
                        meteredItem.getPriceIds().stream()
                                .filter(meteredItemPriceId -> meteredItemPriceId.endsWith("USD-Monthly"))
                                .findFirst().orElse(null)
                ).filter(Objects::nonNull)
                .findFirst();
        if (platformComponentsPriceId.isEmpty()) {
            return null;
        }
        // Despite the name, this is a sum over every aggregated entry the entitlement service
        // returned. The per-entry values come from a request made with aggregationType=AVERAGE.
        int averageComponentUsage = 0;
        for (final NetworkComponentUsage.AggregatedNetworkComponentUsage networkComponentUsage : networkComponentUsages.getAggregatedNetworkComponentUsage()) {
            // In registered-only mode, only the registered endpoint and router counts are used.
            // Each entry also adds NETWORK_CONTROLLER_QTY (1) when controllers are included. For
            // example, with two entries (3 endpoints, 2 routers) and (1, 0) plus a controller, the
            // total is (3+2+1)+(1+0+1)=8.
            if (usageMeteringConfig.isRegisteredComponentsOnly()) {
                averageComponentUsage += networkComponentUsage.getRegisteredEndpointQuantity() +
                        networkComponentUsage.getRegisteredRouterQuantity() +
                        (usageMeteringConfig.isIncludeNetworkController() ? NETWORK_CONTROLLER_QTY : 0);
            } else {
                averageComponentUsage += networkComponentUsage.getEndpointQuantity() +
                        networkComponentUsage.getRouterQuantity() +
                        (usageMeteringConfig.isIncludeNetworkController() ? NETWORK_CONTROLLER_QTY : 0);
            }
        }

        // No usage if the usage is less than 1 component
        if (averageComponentUsage < 1) {
            return null;
        }
        // The entry key is the subscription id, and the caller passes it as the first argument to
        // addUsageForMeteredItem.
        return new AbstractMap.SimpleEntry<>(subscription.getId(), new CreateUsage(platformComponentsPriceId.get(),
                (long) averageComponentUsage, toTimeEpochMs,
                "Network components usage under networks : " + networks.stream().map(Objects::toString).collect(Collectors.joining(","))));
    }
}
