/*
 * Search criteria for signups, built through the builder opened by by() or through the mutable
 * BeanBuilder, whose setters let a framework fill the fields one at a time before build() makes
 * the immutable object.
 */
package io.taltenor.billing.domain.signup;

import io.taltenor.common.util.Find;
import io.swagger.v3.oas.annotations.Hidden;

import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Filter criteria for finding signups; a criterion left null does not filter.
 */
@Builder(builderMethodName = "by")
@Getter
@EqualsAndHashCode
@ToString
public final class FindSignup implements Find<Signup> {

    private final UUID billingAccountId;

    private final String processExecId;

    @Hidden
    @Data
    public static class BeanBuilder {
        UUID billingAccountId;
        String processExecId;

        public FindSignup build() {
            return FindSignup.by()
                    .billingAccountId(billingAccountId)
                    .processExecId(processExecId)
                    .build();
        }
    }
}
