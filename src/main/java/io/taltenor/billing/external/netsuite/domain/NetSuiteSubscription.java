/*
 * A subscription paired with an action string; null fields are left out of the JSON.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NetSuiteSubscription {
    private String action;
    private Subscription subscription;
}
