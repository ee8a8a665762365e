/*
 * Holds a billing account as Jackson maps it; Lombok generates accessors, equals, hashCode and
 * toString, and null fields are left out of serialized JSON.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BillingAccount {
    private String id;
    /**
     * Dates stay raw strings, so no parsing or format check happens here.
     */
    private String startDate;
    private String lastBillCycleDate;
    private Customer customer;
    private BillingFrequency frequency;
    private BillingSchedule billingSchedule;
    private Currency currency;

    /**
     * Each nested type is just an id and refName reference pair.
     */
    @Data
    public static class Customer {
        private String id;
        private String refName;
    }

    @Data
    public static class BillingFrequency {
        private String id;
        private String refName;
    }

    @Data
    public static class Currency {
        private String id;
        private String refName;
    }

    @Data
    public static class BillingSchedule {
        private String id;
        private String refName;
    }
}
