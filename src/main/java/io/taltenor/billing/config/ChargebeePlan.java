/*
 * Plain data model of a billing plan: its id, its type and the set of items it entitles, each with
 * a unit and flags for metering and quantity.
 */
package io.taltenor.billing.config;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ChargebeePlan {

    public enum PlanType {
        SelfService,
        Enterprise;
         };

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class EntitledItem{
        private String id;
        private String name;
        private String unit;
        private boolean metered;
        private boolean quantifiable;
    }

    private String id;
    private PlanType type;
    /**
     * Items are equal only when all five fields match, so this set drops an item only if it
     * repeats another in every field.
     */
    private Set<EntitledItem> entitledItems = new HashSet<>();

}
