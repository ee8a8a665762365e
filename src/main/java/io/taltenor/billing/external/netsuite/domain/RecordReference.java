/*
 * Pairs a record id with its refName; Lombok generates accessors, equals and hashCode.
 */
package io.taltenor.billing.external.netsuite.domain;

import lombok.Data;

@Data
public class RecordReference {
    private String id;
    private String refName;
}
