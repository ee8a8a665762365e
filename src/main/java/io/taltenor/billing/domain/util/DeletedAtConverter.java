package io.taltenor.billing.domain.util;

import java.time.Instant;

import org.springframework.core.convert.converter.Converter;

/**
 * Reads a deletedAt column written as epoch milliseconds into an {@link Instant}.
 */
public class DeletedAtConverter implements Converter<Long, Instant> {

    @Override
    public Instant convert(final Long epochMillis) {
        return Instant.ofEpochMilli(epochMillis);
    }
}
