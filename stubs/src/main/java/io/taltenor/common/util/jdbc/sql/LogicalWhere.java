// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.jdbc.sql;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Constant conditions.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class LogicalWhere implements WhereClause {

    private final String sql;

    /**
     * A condition that matches no row.
     */
    public static LogicalWhere FALSE() {
        return new LogicalWhere("1 = 0");
    }

    @Override
    public String toSql(final MapSqlParameterSource parameters) {
        return sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}
