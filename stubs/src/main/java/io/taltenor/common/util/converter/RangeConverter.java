// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.converter;

import java.util.Set;

import org.springframework.core.ResolvableType;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.data.domain.Range;
import org.springframework.format.FormatterRegistry;

/**
 * Binds a request parameter "lower..upper" (either bound may be left empty for an unbounded side) to a
 * {@link Range}; the bounds are converted to the range's element type through the registry's conversions.
 */
public class RangeConverter implements GenericConverter {

    private static final String SEPARATOR = "..";

    private final FormatterRegistry registry;

    public RangeConverter(final FormatterRegistry registry) {
        this.registry = registry;
    }

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Set.of(new ConvertiblePair(String.class, Range.class));
    }

    @Override
    public Object convert(final Object source, final TypeDescriptor sourceType, final TypeDescriptor targetType) {
        if (source == null || ((String) source).isBlank()) {
            return null;
        }
        final String text = ((String) source).trim();
        final int separator = text.indexOf(SEPARATOR);
        if (separator < 0) {
            throw new IllegalArgumentException("Expected a range as lower..upper but got: " + text);
        }
        final Class<?> elementType = targetType.getResolvableType().as(Range.class).getGeneric(0).resolve(String.class);
        final Object lower = bound(text.substring(0, separator), elementType);
        final Object upper = bound(text.substring(separator + SEPARATOR.length()), elementType);
        return Range.of(
                lower == null ? Range.Bound.unbounded() : Range.Bound.inclusive((Comparable) lower),
                upper == null ? Range.Bound.unbounded() : Range.Bound.inclusive((Comparable) upper));
    }

    private Object bound(final String text, final Class<?> elementType) {
        if (text.isBlank()) {
            return null;
        }
        if (registry instanceof ConversionService conversionService) {
            return conversionService.convert(text.trim(), elementType);
        }
        return text.trim();
    }
}
