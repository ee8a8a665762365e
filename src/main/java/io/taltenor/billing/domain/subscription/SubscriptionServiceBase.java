/*
 * Fetches and changes Chargebee subscriptions through the Chargebee subscription service and turns
 * each result into the domain Subscription with buildSubscription. When a plan's config is given,
 * it is used to name items and find the billing frequency. Every state change and the delete
 * return empty when the Chargebee call does, and map the result with the config passed in.
 * getSubscriptionEntitlementPlan separately makes two NetSuite calls, price intervals then price
 * plan tiers, and joins them by price plan id; it needs the NetSuite client set through the setter
 * first.
 */
package io.taltenor.billing.domain.subscription;

import com.chargebee.models.Subscription.SubscriptionItem;

import io.taltenor.billing.chargebee.ChargebeeCustomerService;
import io.taltenor.billing.chargebee.ChargebeeSubscriptionService;
import io.taltenor.billing.external.netsuite.client.NetSuiteApiClient;
import io.taltenor.billing.external.netsuite.domain.PricingTier;
import io.taltenor.billing.external.netsuite.domain.PricingTierItem;
import io.taltenor.billing.external.netsuite.domain.SubscriptionPriceIntervalResponse;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *   Reads and changes subscriptions in Chargebee and maps them to the domain {@link Subscription}.
 */
@Slf4j
public abstract class SubscriptionServiceBase implements SubscriptionService {

    private final ChargebeeSubscriptionService chargebeeSubscriptionService;
    /**
     * Set only through the setter below, so it stays null until injection has run.
     */
    private NetSuiteApiClient netSuiteApiClient;

    protected SubscriptionServiceBase(ChargebeeCustomerService chargebeeCustomerService,
                                      ChargebeeSubscriptionService chargebeeSubscriptionService,
                                      SubscriptionCacheRepository subscriptionCacheRepository) {
        this.chargebeeSubscriptionService = chargebeeSubscriptionService;
    }

    // The subclasses' constructors are fixed; the NetSuite client is only needed for the entitlement plans
    @Autowired
    public void setNetSuiteApiClient(NetSuiteApiClient netSuiteApiClient) {
        this.netSuiteApiClient = netSuiteApiClient;
    }

    /**
     *  Get a subscription; without a subscription config (trial and MSP plans) its items are keyed by item price id.
     */
    public Optional<Subscription> getSubscription(String subscriptionId, SubscriptionConfig subscriptionConfig) {
        return chargebeeSubscriptionService.getSubscription(subscriptionId)
                .map(subscription -> buildSubscription(subscription, subscriptionConfig));
    }

    /**
     * A null Chargebee subscription gives empty rather than an exception.
     */
    public Optional<Subscription> getSubscription(com.chargebee.models.Subscription subscription, SubscriptionConfig subscriptionConfig) {
        return Optional.ofNullable(subscription).map(cbSubscription -> buildSubscription(cbSubscription, subscriptionConfig));
    }

    /**
     * Each state change passes the command to Chargebee unchanged and maps whatever subscription
     * Chargebee returns, so the result reflects Chargebee's state, not the input object.
     */
    @Override
    public Optional<Subscription> cancelSubscription(Subscription subscription, CancelSubscription cancelSubscription, SubscriptionConfig subscriptionConfig) {
        return chargebeeSubscriptionService.cancelSubscription(subscription, cancelSubscription)
                .map(cancelledSubscription -> buildSubscription(cancelledSubscription, subscriptionConfig));
    }

    @Override
    public Optional<Subscription> pauseSubscription(Subscription subscription, PauseSubscription pauseSubscription, SubscriptionConfig subscriptionConfig) {
        return chargebeeSubscriptionService.pauseSubscription(subscription, pauseSubscription)
                .map(pausedSubscription -> buildSubscription(pausedSubscription, subscriptionConfig));
    }

    @Override
    public Optional<Subscription> resumeSubscription(Subscription subscription, ResumeSubscription resumeSubscription, SubscriptionConfig subscriptionConfig) {
        return chargebeeSubscriptionService.resumeSubscription(subscription, resumeSubscription)
                .map(resumedSubscription -> buildSubscription(resumedSubscription, subscriptionConfig));
    }

    @Override
    public Optional<Subscription> removeSubscriptionCancellationSchedule(Subscription subscription, SubscriptionConfig subscriptionConfig) {
        // Only the subscription id is sent; the rest of the passed subscription is not used for
        // the call.
        return chargebeeSubscriptionService.removeScheduledCancellation(subscription.getId())
                .map(reactivatedSubscription -> buildSubscription(reactivatedSubscription, subscriptionConfig));
    }

    @Override
    public Optional<Subscription> removeSubscriptionPauseSchedule(Subscription subscription, SubscriptionConfig subscriptionConfig) {
        return chargebeeSubscriptionService.removeScheduledPause(subscription.getId())
                .map(reactivatedSubscription -> buildSubscription(reactivatedSubscription, subscriptionConfig));
    }

    public Optional<Subscription> deleteSubscription(String subscriptionId, SubscriptionConfig subscriptionConfig) {
        return chargebeeSubscriptionService.deleteSubscription(subscriptionId)
                .map(deletedSubscription -> buildSubscription(deletedSubscription, subscriptionConfig));
    }

    /**
     *  Map a Chargebee subscription; the items entitled to the plan are keyed by their name in the subscription config
     *  (e.g. networkQuantity), the map can be added to.
     */
    public Subscription buildSubscription(com.chargebee.models.Subscription subscription, SubscriptionConfig subscriptionConfig) {
        // Only the first PLAN item is used; it supplies the plan price id, the unit price and the
        // billing frequency lookup.
        Optional<SubscriptionItem> planItem = subscription.subscriptionItems().stream()
                .filter(item -> SubscriptionItem.ItemType.PLAN.equals(item.itemType()))
                .findFirst();

        Map<String, String> subscriptionItems = new HashMap<>();
        // Non-plan items without a quantity are dropped, and quantities are stored as text, so 5
        // becomes "5". Two items that resolve to the same name leave only the last one seen.
        subscription.subscriptionItems().stream()
                .filter(item -> !SubscriptionItem.ItemType.PLAN.equals(item.itemType()) && item.quantity() != null)
                .forEach(item -> subscriptionItems.put(subscriptionItemName(item.itemPriceId(), subscriptionConfig), String.valueOf(item.quantity())));

        // Finds the base price whose id equals the plan item's price id and takes the text after
        // the first underscore, so a match on key "USD_YEARLY" gives "YEARLY". It is null when
        // there is no config, no plan item or no matching price.
        String billingFrequency = subscriptionConfig == null || planItem.isEmpty() ? null : subscriptionConfig.getBasePrice().entrySet().stream()
                .filter(basePrice -> basePrice.getValue().getId().equals(planItem.get().itemPriceId()))
                .map(basePrice -> basePrice.getKey().split("_", 2)[1])
                .findFirst().orElse(null);

        // Arguments are positional, so their order must match the Subscription constructor
        // exactly. The plan id comes from the config when one is given, otherwise from the plan
        // item price id.
        return new Subscription(
                subscription.id(),
                subscriptionConfig != null ? subscriptionConfig.getId() : planItem.map(SubscriptionItem::itemPriceId).orElse(null),
                subscription.customerId(),
                subscription.optString(ChargebeeSubscriptionService.CF_MOP_BILLING_ACCOUNT_ID),
                subscription.optString(ChargebeeSubscriptionService.CF_SAP_ACCOUNT_ID),
                subscription.poNumber(),
                subscription.invoiceNotes(),
                subscription.status() != null ? subscription.status().name() : null,
                planItem.map(SubscriptionItem::unitPrice).orElse(null),
                subscription.currencyCode(),
                billingFrequency,
                subscription.remainingBillingCycles() != null ? String.valueOf(subscription.remainingBillingCycles()) : null,
                toString(subscription.trialStart()),
                toString(subscription.trialEnd()),
                toString(subscription.currentTermStart()),
                toString(subscription.currentTermEnd()),
                toString(subscription.nextBillingAt()),
                subscriptionItems,
                toString(subscription.createdAt()),
                toString(subscription.startedAt()),
                toString(subscription.activatedAt()),
                toString(subscription.cancelledAt()),
                toString(subscription.updatedAt()),
                toString(subscription.pauseDate()),
                subscription.deleted());
    }

    /**
     *  Entitlement price plans of a NetSuite subscription: the tiers of the price plan of each subscription line.
     */
    public List<SubscriptionEntitlementPlan> getSubscriptionEntitlementPlan(String subscriptionId) {
        // Fails with a NullPointerException if the NetSuite client was never set.
        Optional<SubscriptionPriceIntervalResponse> priceIntervalResponse = netSuiteApiClient.getSubscriptionPriceInterval(subscriptionId);
        // No response, or a response without price intervals, gives a new empty list after a
        // warning, not an exception.
        if (priceIntervalResponse.isEmpty() || priceIntervalResponse.get().getPriceInterval() == null) {
            log.warn("Price intervals not found in NetSuite for subscription id : {}", subscriptionId);
            return new ArrayList<>();
        }

        // Maps subscription line number to line type name. Lines without a type are skipped, so
        // their price plans later get a null plan type.
        Map<Integer, String> lineTypes = new HashMap<>();
        if (priceIntervalResponse.get().getSubscriptionLine() != null) {
            priceIntervalResponse.get().getSubscriptionLine().getItems().stream()
                    .filter(line -> line.getSubscriptionLineType() != null)
                    .forEach(line -> lineTypes.put(line.getLineNumber(), line.getSubscriptionLineType().getRefName()));
        }

        // price plan id -> subscription line of the price plan
        Map<String, SubscriptionPlanTiers> planTiers = new LinkedHashMap<>();
        // Intervals lacking a price plan or an item are skipped. A price plan seen twice keeps its
        // first position in the LinkedHashMap but takes the values of the later interval.
        priceIntervalResponse.get().getPriceInterval().getItems().stream()
                .filter(priceInterval -> priceInterval.getPriceplan() != null && priceInterval.getItem() != null)
                .forEach(priceInterval -> planTiers.put(priceInterval.getPriceplan().getId(),
                        new SubscriptionPlanTiers(priceInterval.getItem().getRefName(), lineTypes.get(priceInterval.getLineNumber()),
                                priceInterval.getPriceplan().getId(), null, new HashMap<>())));
        // Returning here avoids the second NetSuite call with an empty id list.
        if (planTiers.isEmpty()) {
            return new ArrayList<>();
        }

        // All price plan ids go in one call as a comma-separated list, for example "101,102".
        PricingTier pricingTier = netSuiteApiClient.findSubscriptionPricePlanTier(String.join(",", planTiers.keySet()));
        if (pricingTier == null || pricingTier.getItems() == null) {
            log.warn("Price plan tiers not found in NetSuite for subscription id : {}", subscriptionId);
            return new ArrayList<>();
        }
        // Tiers for unknown price plans are ignored. The plan type is overwritten by each tier, so
        // the last tier's value stays, and a repeated minimum quantity keeps the later price.
        for (PricingTierItem tier : pricingTier.getItems()) {
            SubscriptionPlanTiers planTier = planTiers.get(tier.getId());
            if (planTier != null) {
                planTier.setPriceplanType(tier.getPriceplantype());
                planTier.getTierMap().put(tier.getMinQuantity(), tier.getPrice());
            }
        }

        // Plans that got no tiers are dropped, and the rest keep the order in which their price
        // plans first appeared.
        return planTiers.values().stream()
                .filter(planTier -> !planTier.getTierMap().isEmpty())
                .map(planTier -> SubscrptionPricePlanMapper.getPricePlan(planTier.getPlanName(), planTier.getTierMap(),
                        planTier.getPlanType(), planTier.getPriceplanType()))
                .collect(Collectors.toList());
    }

    /**
     * Without a config the item price id itself is the key. Otherwise the name of the first item
     * config listing that price id is used, falling back to the price id when none does.
     */
    private static String subscriptionItemName(String itemPriceId, SubscriptionConfig subscriptionConfig) {
        if (subscriptionConfig == null) {
            return itemPriceId;
        }
        return subscriptionConfig.getItemPrice().values().stream()
                .filter(itemConfig -> itemConfig.getItemPrice().values().stream().anyMatch(price -> price.getId().equals(itemPriceId)))
                .map(SubscriptionConfig.ItemConfig::getName)
                .findFirst()
                .orElse(itemPriceId);
    }

    private static String toString(Timestamp timestamp) {
        // Uses Timestamp's JDBC text form, e.g. "2024-01-31 10:15:00.0"; null stays null.
        return timestamp != null ? timestamp.toString() : null;
    }
}
