package io.taltenor.billing.domain.subscription;

import java.util.List;

import lombok.Value;

/**
 *   A metered item of a subscription plan and the item price ids of it that the subscription holds.
 */
@Value
public class MeteredItem {

    String id;

    /** name of the item, e.g. platformComponentsQuantity */
    String name;

    List<String> priceIds;
}
