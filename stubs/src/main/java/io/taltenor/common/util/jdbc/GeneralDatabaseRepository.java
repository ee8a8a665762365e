// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.jdbc;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Database access not bound to one entity table.
 */
public class GeneralDatabaseRepository {

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public GeneralDatabaseRepository(final DataSource dataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }
}
