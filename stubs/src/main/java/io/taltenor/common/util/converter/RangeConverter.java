// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.converter;

import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.format.FormatterRegistry;

/**
 * The request-parameter converter to ranges that the service registers. Nothing in the service binds a range, so it
 * declares no conversion.
 */
public class RangeConverter implements GenericConverter {

    public RangeConverter(final FormatterRegistry registry) {
    }

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Set.of();
    }

    @Override
    public Object convert(final Object source, final TypeDescriptor sourceType, final TypeDescriptor targetType) {
        return null;
    }
}
