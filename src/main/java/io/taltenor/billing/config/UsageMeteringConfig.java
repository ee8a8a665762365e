/*
 * Holds usage-metering settings for one plan: its plan id, its plan type and two boolean flags,
 * with a Lombok builder, both constructors, accessors, value equality and toString.
 */
package io.taltenor.billing.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class UsageMeteringConfig {
    public enum PlanType {
        SelfService,
        Enterprise
    }

    private String                   planId;
    private ChargebeePlan.PlanType   planType;
    /**
     * Both flags default to false when they are not set through the builder or a setter.
     */
    private boolean                  registeredComponentsOnly;
    private boolean                  includeNetworkController;
}
