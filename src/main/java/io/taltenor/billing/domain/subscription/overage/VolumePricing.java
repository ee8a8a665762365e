/*
 * Describes one volume pricing tier, a range start with an optional end plus a unit quantity and
 * unit price; lists of these are kept as JSON in an overage subscription row.
 */
package io.taltenor.billing.domain.subscription.overage;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class VolumePricing {
    @NotNull Integer rangeStart;
    Integer rangeEnd;
    @NotNull Integer unitQuantity;
    @NotNull Double unitPrice;

    @Builder(toBuilder = true)
    @ConstructorProperties({"rangeStart", "rangeEnd", "unitQuantity", "unitPrice"})
    public VolumePricing(Integer rangeStart, Integer rangeEnd, Integer unitQuantity, Double unitPrice) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.unitQuantity = unitQuantity;
        this.unitPrice = unitPrice;
    }
}
