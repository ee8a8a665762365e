/*
 * Immutable pair; Lombok generates its getters, equals and hashCode from both values.
 */
package io.taltenor.billing.util;

import lombok.Value;

@Value
public class Tuple2<A, B> {
    A first;
    B second;
}
