package io.taltenor.billing.domain.contract;

import io.taltenor.common.util.Find;

import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Filter criteria for finding contracts; a criterion left null does not filter.
 */
@Builder(builderMethodName = "by")
@Getter
@EqualsAndHashCode
@ToString
public final class FindContract implements Find<Contract> {

    private final List<UUID> contractIds;

    private final Boolean active;
}
