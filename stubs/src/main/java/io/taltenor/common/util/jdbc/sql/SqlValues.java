// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.jdbc.sql;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Column names and bound values as the repositories write them: UUIDs as BINARY(16), enums by name, instants as timestamps.
 */
@UtilityClass
public class SqlValues {

    /**
     * A column key is a column name or an enum constant (e.g. a Lombok {@code Fields} constant) named like the column.
     */
    public static String column(final Object key) {
        final String name = key instanceof Enum<?> e ? e.name() : String.valueOf(key);
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Adds the value to the parameters under a new name and returns its placeholder.
     */
    public static String bind(final MapSqlParameterSource parameters, final Object value) {
        final String name = "p" + parameters.getValues().size();
        parameters.addValue(name, toJdbc(value));
        return ":" + name;
    }

    public static Object toJdbc(final Object value) {
        if (value instanceof UUID uuid) {
            return ByteBuffer.allocate(16)
                    .putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits())
                    .array();
        } else if (value instanceof Enum<?> e) {
            return e.name();
        } else if (value instanceof Instant instant) {
            return Timestamp.from(instant);
        } else if (value instanceof Date date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
            return new Timestamp(date.getTime());
        } else if (value instanceof Collection<?> values) {
            return values.stream().map(SqlValues::toJdbc).collect(Collectors.toList());
        }
        return value;
    }
}
