/*
 * Names the metered items an overage can be charged for, each with a readable plural description
 * such as "data (GB)".
 */
package io.taltenor.billing.domain.subscription.overage;

import lombok.Getter;

@Getter
public enum OverageSubscriptionItem {
    network("networks"),
    publicGateway("public gateways"),
    privateGateway("private gateways"),
    gateway("gateways"),
    endpoint("endpoints"),
    dataGb("data (GB)");

    private final String description;

    OverageSubscriptionItem(String description) {
        this.description = description;
    }
}
