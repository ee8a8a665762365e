// Stand-in replacement for the maker's io.taltenor.processing library: only what the billing service calls.
package io.taltenor.processing.stereotypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * A process: a bean whose public {@link Step} is its entry, the other steps following by {@link Next}. The process name is the bean
 * name.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface Process {
    @AliasFor(annotation = Component.class)
    String value() default "";
}
