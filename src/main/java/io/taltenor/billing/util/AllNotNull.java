package io.taltenor.billing.util;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class-level constraint: the named fields must not all be null (at least one of them is set).
 */
@Documented
@Constraint(validatedBy = AllNotNullValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AllNotNull {

    String[] fields();

    String message() default "One of the fields is required";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
