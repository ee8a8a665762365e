/*
 * Holds one item's NetSuite value, DB value and percent difference.
 */
package io.taltenor.billing.domain.usage.report;

import lombok.Value;

@Value
public class UsageItemDifference {
    String item;
    double nsValue;
    double dbValue;
    double diffPercent;
}
