/*
 * Subscription or change-order payload mapped by Jackson, with Lombok accessors, equals and
 * hashCode. Null fields are dropped on output, but the primitive int fields nfGracePeriod and id
 * are always written. recordType is written as a lowercase string.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Subscription {

    public enum RecordType {
        SUBSCRIPTIONCHANGEORDER("subscriptionchangeorder"), SUBSCRIPTION("subscription");

        private final String value;

        RecordType(String value) {
            this.value = value;
        }

        /**
         * Jackson writes this lowercase string, not the constant name, and matches it when
         * reading.
         */
        @JsonValue
        String getValue() {
            return value;
        }
    }

    private List<LineItemsItem> lineItems;
    private String nfSubscriptionId;
    /**
     * Dates stay unparsed Strings, so no format is checked here.
     */
    private String endDate;
    /**
     * Primitive, so absent input leaves 0.
     */
    private int nfGracePeriod;
    private String name;
    private String billingAccountId;
    private String billingSubscriptionStatus;
    private int id;
    private String startDate;
    private RecordType recordType;
    private String frequency;
    private String subscriptionplanId;
    private String subscriptionCost;
    private String currency;
    private String billingCyle;
    private String customerId;
    private String billingAccountName;
    private String changeOrderAction;
    private String lastModifiedDate;

}
