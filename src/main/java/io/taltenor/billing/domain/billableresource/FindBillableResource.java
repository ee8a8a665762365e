package io.taltenor.billing.domain.billableresource;

import io.taltenor.common.util.Find;

import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Filter criteria for finding billable resources; a criterion left null does not filter.
 */
@Builder(builderMethodName = "by")
@Getter
@EqualsAndHashCode
@ToString
public final class FindBillableResource implements Find<BillableResource> {

    private final List<UUID> resourceIds;

    private final Boolean active;
}
