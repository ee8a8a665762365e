/*
 * Checks the AllNotNull constraint by reading the named fields of the object through reflection.
 * The object is accepted when at least one of those fields is non-null.
 */
package io.taltenor.billing.util;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.springframework.util.ReflectionUtils;

public class AllNotNullValidator implements ConstraintValidator<AllNotNull, Object> {

    private String[] fields;

    @Override
    public void initialize(final AllNotNull constraint) {
        this.fields = constraint.fields();
    }

    @Override
    public boolean isValid(final Object value, final ConstraintValidatorContext context) {
        // A null object is accepted without looking at any field.
        if (value == null) {
            return true;
        }
        // anyMatch stops at the first non-null field, and an empty fields list gives false. A name
        // found neither on the class nor on its superclasses throws an exception instead of
        // failing validation.
        return Arrays.stream(fields).anyMatch(name -> {
            final Field field = ReflectionUtils.findField(value.getClass(), name);
            if (field == null) {
                throw new IllegalStateException("No field " + name + " on " + value.getClass());
            }
            ReflectionUtils.makeAccessible(field);
            return ReflectionUtils.getField(field, value) != null;
        });
    }
}
