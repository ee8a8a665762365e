// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.jdbc.orm;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.BeanUtils;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.convert.converter.Converter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.ClassUtils;

/**
 * Maps a row to an entity through its constructor, matching columns to constructor parameters by name.
 * BINARY(16) becomes UUID, timestamps Instant, strings enums, numbers and bits Integer, Double or Boolean (or their text);
 * the given converters are applied first where their source and target types fit.
 */
public final class BeanConstructorRowMapper<T> implements RowMapper<T> {

    private final Constructor<T> constructor;
    private final List<String> parameterNames;
    private final Class<?>[] parameterTypes;
    private final Converter<Object, Object>[] converters;
    private final Class<?>[][] converterTypes;

    @SuppressWarnings("unchecked")
    private BeanConstructorRowMapper(final OrmMetadata<T> ormMetadata, final Converter<?, ?>[] converters) {
        this.constructor = ormMetadata.getConstructor();
        this.parameterNames = ormMetadata.getColumns();
        this.parameterTypes = constructor.getParameterTypes();
        this.converters = (Converter<Object, Object>[]) converters;
        this.converterTypes = new Class<?>[converters.length][];
        for (int i = 0; i < converters.length; i++) {
            final Class<?>[] types = GenericTypeResolver.resolveTypeArguments(converters[i].getClass(), Converter.class);
            this.converterTypes[i] = types != null ? types : new Class<?>[]{Object.class, Object.class};
        }
    }

    public static <T> RowMapper<T> from(final Class<T> type) {
        return from(type, new Converter[0]);
    }

    public static <T> RowMapper<T> from(final Class<T> type, final Converter[] converters) {
        try {
            return new BeanConstructorRowMapper<>(OrmMetadata.fromConstructor(type), converters);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot map rows to " + type, e);
        }
    }

    @Override
    public T mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        final ResultSetMetaData metaData = rs.getMetaData();
        final Map<String, Integer> columnIndexes = new HashMap<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columnIndexes.putIfAbsent(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
        }
        final Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            final Integer index = columnIndexes.get(parameterNames.get(i).toLowerCase(Locale.ROOT));
            final Object raw = index == null ? null : rs.getObject(index);
            arguments[i] = convert(raw, parameterTypes[i], rs, index, parameterNames.get(i));
        }
        return BeanUtils.instantiateClass(constructor, arguments);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(final Object raw, final Class<?> parameterType, final ResultSet rs, final Integer index,
                           final String name) throws SQLException {
        if (raw == null) {
            return null;
        }
        final Class<?> target = ClassUtils.resolvePrimitiveIfNecessary(parameterType);
        for (int i = 0; i < converters.length; i++) {
            if (converterTypes[i][0].isInstance(raw) && target.isAssignableFrom(converterTypes[i][1])) {
                return converters[i].convert(raw);
            }
        }
        if (target.isInstance(raw) && target != Object.class) {
            return raw;
        }
        if (target == UUID.class) {
            if (raw instanceof byte[] bytes && bytes.length == 16) {
                final ByteBuffer buffer = ByteBuffer.wrap(bytes);
                return new UUID(buffer.getLong(), buffer.getLong());
            }
            return UUID.fromString(raw.toString());
        }
        if (target == Instant.class) {
            if (raw instanceof Date || raw instanceof LocalDateTime || raw instanceof OffsetDateTime || raw instanceof LocalDate) {
                return rs.getTimestamp(index).toInstant();
            }
        }
        if (target.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) target, raw.toString());
        }
        if (target == String.class) {
            if (raw instanceof Number || raw instanceof Boolean) {
                return raw.toString();
            }
            if (raw instanceof byte[] bytes) {
                return new String(bytes);
            }
        }
        if (target == Boolean.class) {
            if (raw instanceof Number number) {
                return number.intValue() != 0;
            }
            if (raw instanceof byte[] bytes && bytes.length == 1) {
                return bytes[0] != 0;
            }
            return Boolean.parseBoolean(raw.toString());
        }
        if (Number.class.isAssignableFrom(target)) {
            final Number number = raw instanceof Boolean bool ? (bool ? 1 : 0) : raw instanceof Number n ? n : new BigDecimal(raw.toString());
            if (target == Integer.class) {
                return number.intValue();
            } else if (target == Double.class) {
                return number.doubleValue();
            }
        }
        throw new IllegalStateException(String.format("Cannot map column %s of type %s to %s",
                name, raw.getClass().getName(), parameterType.getName()));
    }
}
