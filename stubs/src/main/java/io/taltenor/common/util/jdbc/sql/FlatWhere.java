// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.jdbc.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Column conditions joined by AND ({@link #all}) or OR ({@link #any}), given as key, value pairs.
 * A key is a column name or an enum constant named like the column. A value is a plain value (=),
 * an {@link Operators.Operator}, a {@link Collection} (IN), a nested {@link WhereClause} (its key is only a label),
 * or null, which puts no condition on that key.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class FlatWhere implements WhereClause {

    private final String joiner;
    private final Object[] keyValuePairs;

    public static FlatWhere all(final Object... keyValuePairs) {
        return new FlatWhere(" AND ", checkPairs(keyValuePairs));
    }

    public static FlatWhere any(final Object... keyValuePairs) {
        return new FlatWhere(" OR ", checkPairs(keyValuePairs));
    }

    public static FlatWhere column(final Object key, final Object value) {
        return all(key, value);
    }

    @Override
    public String toSql(final MapSqlParameterSource parameters) {
        final List<String> conditions = new ArrayList<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            final Object value = keyValuePairs[i + 1];
            if (value == null) {
                continue;
            }
            final String column = SqlValues.column(keyValuePairs[i]);
            if (value instanceof WhereClause whereClause) {
                conditions.add(whereClause.toSql(parameters));
            } else if (value instanceof Operators.Operator operator) {
                conditions.add(operator.toSql(column, parameters));
            } else if (value instanceof Collection<?> values) {
                conditions.add(Operators.in(values).toSql(column, parameters));
            } else {
                conditions.add(column + " = " + SqlValues.bind(parameters, value));
            }
        }
        return conditions.isEmpty() ? "1 = 1" : "(" + String.join(joiner, conditions) + ")";
    }

    @Override
    public String toString() {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        return toSql(parameters) + " " + parameters.getValues();
    }

    private static Object[] checkPairs(final Object[] keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Expected key, value pairs but got " + keyValuePairs.length + " arguments");
        }
        return keyValuePairs;
    }
}
