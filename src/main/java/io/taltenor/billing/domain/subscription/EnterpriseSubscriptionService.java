/*
 * Creates and updates enterprise subscriptions by delegating to the Chargebee subscription
 * service. It then turns the returned Chargebee model into a domain Subscription through the
 * inherited getSubscription, passing the same config. Both public methods return an empty Optional
 * when the Chargebee call yields nothing, and they skip conversion in that case.
 */
package io.taltenor.billing.domain.subscription;

import io.taltenor.billing.chargebee.ChargebeeCustomerService;
import io.taltenor.billing.chargebee.ChargebeeSubscriptionService;
import io.taltenor.billing.controller.EnterpriseSubscriptionController;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *   A subscription service implementation that provides methods used for creating/updating subscriptions 
 *  using chargebee backend.
 */
@Slf4j
@Service
public class EnterpriseSubscriptionService extends SubscriptionServiceBase implements SubscriptionService{

    private final ChargebeeSubscriptionService chargebeeSubscriptionService;

    @Autowired
    public EnterpriseSubscriptionService(
        ChargebeeCustomerService chargebeeService, 
        ChargebeeSubscriptionService chargebeeSubscriptionService,
        SubscriptionCacheRepository subscriptionCacheRepository
    ) {
        // The base class receives the same Chargebee subscription service instance that the field
        // below keeps, so both layers work through one client.
        super(chargebeeService, chargebeeSubscriptionService, subscriptionCacheRepository);
        this.chargebeeSubscriptionService = chargebeeSubscriptionService;
    }

    /**
     *  Create an enterprise subscription
     */
    public Optional<Subscription> createEnterpriseSubscription(
        String paymentProfileId, 
        EnterpriseSubscriptionController.CreateSubscription createSubscription, 
        SubscriptionConfig subscriptionConfig
    ) {

        Optional<com.chargebee.models.Subscription> result = chargebeeSubscriptionService.createSubscription(paymentProfileId, createSubscription, subscriptionConfig);
        // An empty Chargebee result short-circuits here, so getSubscription only ever receives a
        // present model.
        if(result.isEmpty()) {
            return Optional.empty();
        }
        // Conversion reuses the subscriptionConfig given to the create call.
        return getSubscription(result.get(), subscriptionConfig);
    }    
       

    /**
     *  Update an enterprise subscription
     */
    public Optional<Subscription> updateEnterpriseSubscription(
        Subscription subscription, EnterpriseSubscriptionController.UpdateSubscription updateSubscription, SubscriptionConfig subscriptionConfig
     ) {
        // The current domain subscription and the update request go to Chargebee together with the
        // config.
        Optional<com.chargebee.models.Subscription> result = chargebeeSubscriptionService.updateSubscription(subscription, updateSubscription, subscriptionConfig);
        if(result.isEmpty()) {
            return Optional.empty();
        }
        return getSubscription(result.get(), subscriptionConfig);
    }


}
