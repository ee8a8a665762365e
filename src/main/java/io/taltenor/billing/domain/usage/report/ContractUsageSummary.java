/*
 * Immutable per-contract usage aggregate; a null metric means that contract had no rows for that
 * item.
 */
package io.taltenor.billing.domain.usage.report;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class ContractUsageSummary {
    UUID contractId;
    UUID accountId;
    String productId;
    Double totalData;
    Double avgPrivateGateway;
    Double avgEndpoint;
    Double avgNetwork;
}
