/*
 * Holds usage totals as a mutable value object; Lombok generates its getters, setters, equality,
 * builder and package-private all-args constructor.
 */
package io.taltenor.billing.domain.usage.report;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"totalIdentity","totalRouterHostedByCustomer","totalRouterHostedByTalteNor","totalRouter","totalData"})))
@Builder
public class ComponentUsageSummary {

    private long totalIdentity;
    private long totalRouterHostedByCustomer;
    private long totalRouterHostedByTalteNor;
    private long totalRouter;
    private double totalData;

}
