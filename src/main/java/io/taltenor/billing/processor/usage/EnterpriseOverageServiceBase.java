package io.taltenor.billing.processor.usage;

import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionItem;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EnterpriseOverageServiceBase {

    /**
     * An overage subscription comes back only if some subscription item key maps to its item.
     * Others are left out of the submission.
     */
    protected Set<OverageSubscription> mapEntitledQtyToOverageSubscription(Subscription subscription, Set<OverageSubscription> overageSubscriptions) {
        Map<String, String> subscriptionItems = subscription.getSubscription_items();

        // add the gateway quantity dimensions
        subscriptionItems.put("privateGatewayQuantity", "0");
        subscriptionItems.put("publicGatewayQuantity", "0");

        return subscriptionItems.entrySet()
                .stream()
                .map(subscriptionItem -> {
                    Optional<OverageSubscription> overageSubscriptionForItem =
                            validateGetOverageSubscription(subscriptionItem, overageSubscriptions);

                    if (overageSubscriptionForItem.isEmpty()) {
                        return null;
                    }

                    // An entitled quantity already set on the overage subscription takes
                    // precedence over the subscription item's quantity.
                    if (overageSubscriptionForItem.get().getEntitledQuantity() != null) {
                        return overageSubscriptionForItem.get();
                    }

                    // take the entitled quantity from the subscription item
                    return overageSubscriptionForItem.get()
                            .toBuilder()
                            .entitledQuantity(Integer.valueOf(subscriptionItem.getValue()))
                            .build();
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    private Optional<OverageSubscription> validateGetOverageSubscription(Map.Entry<String, String> subscriptionItem, Set<OverageSubscription> overageSubscriptions) {
        try {
            // The key, minus every "Quantity", must equal an enum constant name exactly, case
            // included. For example, "publicGatewayQuantity" becomes "publicGateway". Unknown keys
            // are logged and skipped instead of failing the mapping.
            OverageSubscriptionItem.valueOf(subscriptionItem.getKey().replace("Quantity", ""));
        } catch (IllegalArgumentException ile) {
            log.warn("{} is not defined as an overage subscription item", subscriptionItem.getKey());
            return Optional.empty();
        }

        OverageSubscriptionItem overageSubscriptionItem =
                OverageSubscriptionItem.valueOf(subscriptionItem.getKey().replace("Quantity", ""));

        // When several overage subscriptions share an item, which one is used depends on the set's
        // iteration order.
        return overageSubscriptions.stream()
                .filter(overageSubscription -> overageSubscription.getSubscriptionItem().equals(overageSubscriptionItem))
                .findFirst();
    }
}
