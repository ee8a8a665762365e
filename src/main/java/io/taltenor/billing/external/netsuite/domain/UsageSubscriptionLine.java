/*
 * Subscription line reference on a usage record, holding only its id.
 */
package io.taltenor.billing.external.netsuite.domain;

import lombok.Data;

@Data
public class UsageSubscriptionLine {
    private String id;
}
