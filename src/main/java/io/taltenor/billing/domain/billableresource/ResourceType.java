package io.taltenor.billing.domain.billableresource;

/**
 * The kind of resource billed under a contract.
 */
public enum ResourceType {
    NETWORK_GROUP,
    NETWORK
}
