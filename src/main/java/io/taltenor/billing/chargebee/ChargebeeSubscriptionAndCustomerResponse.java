/*
 * Immutable pair of a Chargebee customer id and subscription id; Lombok @Value makes the fields
 * final and adds getters, equals, hashCode and toString.
 */
package io.taltenor.billing.chargebee;

import java.beans.ConstructorProperties;

import lombok.Value;

@Value
public class ChargebeeSubscriptionAndCustomerResponse {

    private String customerId;
    private String subscriptionId;

    @ConstructorProperties({"customerId", "subscriptionId"})
    public ChargebeeSubscriptionAndCustomerResponse(String customerId, String subscriptionId) {
        this.customerId = customerId;
        this.subscriptionId = subscriptionId;
    }
}
