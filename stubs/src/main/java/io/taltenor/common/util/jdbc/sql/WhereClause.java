// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.jdbc.sql;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * A condition of a SQL WHERE clause.
 */
public interface WhereClause {

    /**
     * Renders this condition as SQL and adds the values it binds to the given parameters.
     */
    String toSql(MapSqlParameterSource parameters);
}
