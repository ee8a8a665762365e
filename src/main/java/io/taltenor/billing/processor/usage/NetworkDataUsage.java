/*
 * Immutable per-network data volume for one time window. Every field is final, so the
 * required-args constructor takes all four in declaration order.
 */
package io.taltenor.billing.processor.usage;

import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@EqualsAndHashCode
@Getter
@ToString
public final class NetworkDataUsage{

    private final String fromTime;
    private final String toTime;
    private final String aggregationType;
    private final List<AggregatedNetworkDataUsage> aggregatedNetworkDataUsage;

    @RequiredArgsConstructor
    @EqualsAndHashCode
    @Getter
    @ToString
    public static final class AggregatedNetworkDataUsage {
        private final UUID networkID;
        /**
         * Boxed, so it may be null; check before unboxing.
         */
        private final Double dataQuantity;
    }
}
