/*
 * Describes one network's usage counts and data volume as a Lombok-generated mutable value object,
 * with the same builder, equality and named-constructor setup.
 */
package io.taltenor.billing.domain.usage.report;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"networkId", "networkName", "identity", "routerHostedByCustomer", "routerHostedByTalteNor", "router", "data"})))
@Builder
public class Network {

    private UUID networkId;
    private String networkName;
    private long identity;
    private long routerHostedByCustomer;
    private long routerHostedByTalteNor;
    // Jackson leaves this property out of JSON output, yet it still counts in equals, hashCode and
    // the builder.
    @JsonIgnore
    private long router;
    private double data;
}
