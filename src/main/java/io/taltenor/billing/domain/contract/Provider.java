/*
 * The billing systems a contract can be held in, one per contract.
 */
package io.taltenor.billing.domain.contract;

public enum Provider {
    CHARGEBEE,
    SUITEBILLING,
    TALTENOR_INTERNAL
}
