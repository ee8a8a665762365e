/*
 * Immutable filter for account searches, built through by(). AccountService.findAccounts reads
 * each getter into one combined condition, with createdAfter and createdBefore acting as inclusive
 * bounds on createdAt.
 */
package io.taltenor.billing.domain.account;

import io.taltenor.common.util.Find;
import io.swagger.v3.oas.annotations.Hidden;

import java.sql.Timestamp;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Filter criteria for finding billing accounts; a criterion left null does not filter.
 */
@Builder(builderMethodName = "by")
@Getter
@EqualsAndHashCode
@ToString
public final class FindAccount implements Find<Account> {

    private final BillingMode billingMode;

    private final UUID parentId;

    private final Boolean active;

    private final UUID attributionId;

    private final Timestamp createdAfter;

    private final Timestamp createdBefore;

    @Hidden
    @Data
    public static class BeanBuilder {
        BillingMode billingMode;
        UUID parentId;
        Boolean active;
        UUID attributionId;
        Timestamp createdAfter;
        Timestamp createdBefore;

        public FindAccount build() {
            return FindAccount.by()
                    .billingMode(billingMode)
                    .parentId(parentId)
                    .active(active)
                    .attributionId(attributionId)
                    .createdAfter(createdAfter)
                    .createdBefore(createdBefore)
                    .build();
        }
    }
}
