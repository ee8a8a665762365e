/*
 * Creates and inspects self-service Chargebee subscriptions. It can create a monthly USD
 * subscription once no live one exists, list which configured metered prices a subscription
 * carries, record usage against a subscription, and gather subscriptions by plan. Each method
 * first reads from or writes to ChargebeeSubscriptionService, then maps the Chargebee models into
 * domain types, using the passed SubscriptionConfig for item and price definitions. Creation and
 * plan search hand the mapping to getSubscription and buildSubscription, which are not defined in
 * this class. Problems surface as IllegalArgumentException or IllegalStateException, except that
 * creation returns an empty Optional when Chargebee creates nothing.
 */
package io.taltenor.billing.domain.subscription;

import com.amazonaws.util.CollectionUtils;
import com.chargebee.models.Usage;
import com.mysql.cj.util.StringUtils;

import io.taltenor.billing.chargebee.ChargebeeCustomerService;
import io.taltenor.billing.chargebee.ChargebeeSubscriptionService;
import io.taltenor.billing.controller.SelfServiceSubscriptionController;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.paymentprofile.PaymentProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("self-service")
public class SelfServiceSubscriptionService extends SubscriptionServiceBase implements SubscriptionService {
    /**
     * This is the same instance handed to the superclass, kept here for the Chargebee calls this
     * class makes directly.
     */
    private final ChargebeeSubscriptionService chargebeeSubscriptionService;

    @Autowired
    public SelfServiceSubscriptionService(ChargebeeCustomerService chargebeeService,
                                          ChargebeeSubscriptionService chargebeeSubscriptionService,
                                          SubscriptionCacheRepository subscriptionCacheRepository) {
        super(chargebeeService, chargebeeSubscriptionService, subscriptionCacheRepository);
        this.chargebeeSubscriptionService = chargebeeSubscriptionService;
    }

    public Optional<Subscription> createSelfServiceSubscription(final Contract contract,
                                                                final PaymentProfile paymentProfile,
                                                                final SelfServiceSubscriptionController.CreateSubscription createSubscription,
                                                                final SubscriptionConfig subscriptionConfig) {
        // This first guard only runs when the contract already names a Chargebee subscription.
        // IN_TRIAL, ACTIVE and FUTURE count as live, so any other status, such as CANCELLED, lets
        // creation go ahead.
        if (!StringUtils.isNullOrEmpty(contract.getProductId()) && contract.getProvider().equals(Provider.CHARGEBEE)) {
            Optional<com.chargebee.models.Subscription> subscription = this.chargebeeSubscriptionService.getSubscription(contract.getProductId());
            if (subscription.isPresent() &&
                    (com.chargebee.models.Subscription.Status.IN_TRIAL.equals(subscription.get().status()) ||
                    com.chargebee.models.Subscription.Status.ACTIVE.equals(subscription.get().status()) ||
                    com.chargebee.models.Subscription.Status.FUTURE.equals(subscription.get().status()))) {
                throw new IllegalArgumentException(String.format("The billing account %s with payment profile %s already has active (or) future dated subscription %s.",
                        contract.getAccountId(), contract.getProviderId(), contract.getProductId()));
            }
        }

        // This second guard searches by the contract's provider id, so it also catches live
        // subscriptions that the contract does not record. A null or empty result skips the check.
        List<com.chargebee.models.Subscription> subscriptions = chargebeeSubscriptionService.findSubscription(contract.getProviderId());
        if (!CollectionUtils.isNullOrEmpty(subscriptions)) {
            // A single live subscription is enough to block. For example, statuses [CANCELLED,
            // FUTURE] give a count of 1, and the exception is thrown.
            long validSubscriptionCount = subscriptions.stream().filter(subscription -> subscription.status().equals(com.chargebee.models.Subscription.Status.IN_TRIAL)
                    || subscription.status().equals(com.chargebee.models.Subscription.Status.ACTIVE)
                    || subscription.status().equals(com.chargebee.models.Subscription.Status.FUTURE)).count();
            if (validSubscriptionCount > 0) {
                throw new IllegalArgumentException(String.format("The billing account %s with payment profile %s already has active (or) future dated subscriptions",
                        contract.getAccountId(), contract.getProviderId()));
            }
        }

        // The subscription is built from the payment profile and request, not from the contract,
        // which was only used for the guards above.
        Optional<com.chargebee.models.Subscription> subscription =
                this.chargebeeSubscriptionService.createMonthlySubscriptionUSD(paymentProfile, createSubscription, subscriptionConfig);

        // A failed creation yields an empty result rather than an exception, unlike the other
        // methods here.
        if (subscription.isEmpty()) {
            return Optional.empty();
        }

        return getSubscription(subscription.get(), subscriptionConfig);
    }

    public List<MeteredItem> getSubscriptionMeteredItems(final String subscriptionId,
                                                         final SubscriptionConfig subscriptionConfig) {
        Optional<com.chargebee.models.Subscription> subscription = this.chargebeeSubscriptionService.getSubscription(subscriptionId);
        if (subscription.isEmpty()) {
            throw new IllegalArgumentException(String.format("Subscription not found for id %s.", subscriptionId));
        }

        // These are the price ids actually attached to the Chargebee subscription. They are used
        // to filter the configured prices below.
        List<String> subscriptionItems = subscription.get().subscriptionItems().stream()
                .map(i -> i.itemPriceId()).collect(Collectors.toList());
        // Every metered item in the config produces one MeteredItem, whether or not it is
        // subscribed. Its price list keeps only the ids found on the subscription. For example, an
        // item with prices p1 and p2 on a subscription holding p2 gives [p2], and an unsubscribed
        // item gives an empty list.
        return subscriptionConfig.getItemPrice().values().stream()
                .filter(SubscriptionConfig.ItemConfig::isMetered)
                .map(i -> new MeteredItem(i.getId(), i.getName(), i.getItemPrice().values().stream()
                                .map(SubscriptionConfig.PriceConfig::getId)
                                .filter(subscriptionItems::contains).collect(Collectors.toList())
                        ))
                .collect(Collectors.toList());
    }

    public MeteredItemUsage addUsageForMeteredItem(final String subscriptionId,
                                                   final SubscriptionConfig subscriptionConfig,
                                                   final SelfServiceSubscriptionController.CreateUsage createUsage) {
        // The existence check makes an unknown id fail as a bad argument before any usage is sent.
        Optional<com.chargebee.models.Subscription> subscription = this.chargebeeSubscriptionService.getSubscription(subscriptionId);
        if (subscription.isEmpty()) {
            throw new IllegalArgumentException(String.format("Subscription not found for id %s.", subscriptionId));
        }

        Optional<Usage> usageForSubscription =
                this.chargebeeSubscriptionService.createUsageForSubscription(subscriptionId,
                createUsage.getMeteredItemPriceId(), createUsage.getUsageDate(), createUsage.getQuantityUsed(),
                createUsage.getUsageNotes());

        // An empty result from the usage call is treated as a server-side failure, not as bad
        // input.
        if (usageForSubscription.isEmpty()) {
            throw new IllegalStateException(String.format("Create usage for subscription id %s failed", subscriptionId));
        }

        // The quantity comes back as a string and is parsed as a whole number, so a non-integer
        // value throws NumberFormatException. The usage date is returned as epoch milliseconds.
        return new MeteredItemUsage(usageForSubscription.get().id(), usageForSubscription.get().itemPriceId(),
                Long.parseLong(usageForSubscription.get().quantity()),
                usageForSubscription.get().usageDate().toInstant().toEpochMilli(), usageForSubscription.get().note(),
                usageForSubscription.get().invoiceId(), subscriptionId);
    }

    public List<Subscription> findSubscriptionByPlan(final String planId,
                                                     final SubscriptionConfig subscriptionConfig,
                                                     final boolean includeCancelled) {
        List<Subscription> subscriptions = new ArrayList<>();
        // A null search result becomes an empty list, so the stream steps below never see null.
        List<com.chargebee.models.Subscription> activeSubscriptionsList = Objects.requireNonNullElse(chargebeeSubscriptionService.findSubscription(planId,
                com.chargebee.models.Subscription.Status.ACTIVE, null, null), List.of());
        // The early return fires only when there are no active subscriptions and cancelled ones
        // are not wanted. With includeCancelled set, the method still goes on to fetch cancelled
        // subscriptions even when none are active.
        if (org.springframework.util.CollectionUtils.isEmpty(activeSubscriptionsList) && !includeCancelled) {
            return subscriptions;
        }

        subscriptions.addAll(activeSubscriptionsList.stream()
                .map(subscription -> buildSubscription(subscription, subscriptionConfig))
                .collect(Collectors.toList()));

        // At this point, active subscriptions are present but cancelled ones were not requested.
        if (!includeCancelled) {
            return subscriptions;
        }

        List<com.chargebee.models.Subscription> cancelledSubscriptionList = Objects.requireNonNullElse(chargebeeSubscriptionService.findSubscription(planId,
                com.chargebee.models.Subscription.Status.CANCELLED, null, null), List.of());
        // Cancelled subscriptions are appended after the active ones, so the result lists all
        // active subscriptions first.
        subscriptions.addAll(cancelledSubscriptionList.stream()
                .map(subscription -> buildSubscription(subscription, subscriptionConfig))
                .collect(Collectors.toList()));
        return subscriptions;
    }
}
