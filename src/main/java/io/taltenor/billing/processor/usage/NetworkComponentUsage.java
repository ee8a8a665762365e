/*
 * Immutable per-network component counts for one time window, with a Lombok constructor taking
 * fields in declaration order. The window bounds and aggregation type stay unparsed strings.
 */
package io.taltenor.billing.processor.usage;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@Getter
@ToString
public final class NetworkComponentUsage {

    private final String fromTime;
    private final String toTime;
    private final String aggregationType;
    /**
     * One entry per network, each compared element by element in equals.
     */
    private final List<AggregatedNetworkComponentUsage> aggregatedNetworkComponentUsage;

    @AllArgsConstructor
    @EqualsAndHashCode
    @Getter
    @ToString
    public static final class AggregatedNetworkComponentUsage {
        private final UUID networkID;
        /**
         * Counts are boxed, so any may be null and must be checked before unboxing.
         */
        private final Integer endpointQuantity;
        private final Integer registeredEndpointQuantity;
        private final Integer routerQuantity;
        private final Integer registeredRouterQuantity;
        private final Integer registeredPrivateRouterQuantity;
        private final Integer registeredCloudRouterQuantity;
    }
}
