/*
 * State changes on a subscription, each taking the current subscription and the plan's config and
 * returning the resulting subscription as an Optional.
 */
package io.taltenor.billing.domain.subscription;

import java.util.Optional;

/**
 *   Subscription state changes common to the self-service and the enterprise subscriptions.
 */
public interface SubscriptionService {

    Optional<Subscription> cancelSubscription(Subscription subscription, CancelSubscription cancelSubscription, SubscriptionConfig subscriptionConfig);

    Optional<Subscription> pauseSubscription(Subscription subscription, PauseSubscription pauseSubscription, SubscriptionConfig subscriptionConfig);

    Optional<Subscription> resumeSubscription(Subscription subscription, ResumeSubscription resumeSubscription, SubscriptionConfig subscriptionConfig);

    /**
     * The two schedule removals take no command object, only the subscription and its config.
     */
    Optional<Subscription> removeSubscriptionCancellationSchedule(Subscription subscription, SubscriptionConfig subscriptionConfig);

    Optional<Subscription> removeSubscriptionPauseSchedule(Subscription subscription, SubscriptionConfig subscriptionConfig);
}
