/*
 * The billing modes an account can hold, set at creation and changeable later.
 */
package io.taltenor.billing.domain.account;

public enum BillingMode {
    SelfService,
    Enterprise,
    Trial
}
