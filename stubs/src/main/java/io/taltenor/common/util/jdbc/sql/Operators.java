// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.jdbc.sql;

import java.util.Collection;

import lombok.experimental.UtilityClass;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Comparison operators usable as values of a {@link FlatWhere}.
 */
@UtilityClass
public class Operators {

    /**
     * Renders the comparison of the (quoted) column.
     */
    @FunctionalInterface
    public interface Operator {
        String toSql(String column, MapSqlParameterSource parameters);
    }

    public static Operator eq(final Object value) {
        return (column, parameters) -> value == null
                ? column + " IS NULL"
                : column + " = " + SqlValues.bind(parameters, value);
    }

    public static Operator gteq(final Object value) {
        return (column, parameters) -> column + " >= " + SqlValues.bind(parameters, value);
    }

    public static Operator lteq(final Object value) {
        return (column, parameters) -> column + " <= " + SqlValues.bind(parameters, value);
    }

    public static Operator in(final Collection<?> values) {
        return (column, parameters) -> values.isEmpty()
                ? "1 = 0"
                : column + " IN (" + SqlValues.bind(parameters, values) + ")";
    }

    public static Operator like(final String value) {
        return (column, parameters) -> column + " LIKE " + SqlValues.bind(parameters, value);
    }

    public static Operator isNull() {
        return (column, parameters) -> column + " IS NULL";
    }
}
