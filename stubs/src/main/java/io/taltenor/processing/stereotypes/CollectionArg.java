// Stand-in replacement for the maker's io.taltenor.processing library: only what the billing service calls.
package io.taltenor.processing.stereotypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The parameter that receives one element of the collection the previous step returned with {@code ProcessResult.parallel}.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionArg {
}
