/*
 * Plan name, type, id and price-plan type with a map of string keys to Double values.
 */
package io.taltenor.billing.domain.subscription;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SubscriptionPlanTiers {
    private String planName;
    private String planType;
    private String planId;
    private String priceplanType;
    private Map<String, Double> tierMap;
}
