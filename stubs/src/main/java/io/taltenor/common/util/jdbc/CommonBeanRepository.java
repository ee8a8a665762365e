// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.jdbc;

import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.SqlValues;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Reads and writes the rows of one entity table through Spring JDBC. Column keys are column names or enum constants
 * named like the columns; values are bound as {@link SqlValues} writes them.
 */
@Slf4j
public class CommonBeanRepository<T, ID> {

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final OrmMetadata<T> ormMetadata;
    private final RowMapper<T> rowMapper;
    private final String table;

    public CommonBeanRepository(final DataSource dataSource, final OrmMetadata<T> ormMetadata, final RowMapper<T> rowMapper) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.ormMetadata = ormMetadata;
        this.rowMapper = rowMapper;
        this.table = SqlValues.column(ormMetadata.getTable());
    }

    /**
     * Inserts a row with the given column, value pairs only (the database defaults fill the others)
     * and returns it as read back by its id.
     */
    public T create(final Object... columnValuePairs) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        final List<String> columns = new ArrayList<>();
        final List<String> values = new ArrayList<>();
        Object id = null;
        for (int i = 0; i < columnValuePairs.length; i += 2) {
            final Object key = columnValuePairs[i];
            columns.add(SqlValues.column(key));
            values.add(SqlValues.bind(parameters, columnValuePairs[i + 1]));
            if (SqlValues.column(key).equals(SqlValues.column(ormMetadata.getIdColumn()))) {
                id = columnValuePairs[i + 1];
            }
        }
        final String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", values) + ")";
        log.trace("{} {}", sql, parameters.getValues());
        jdbcTemplate.update(sql, parameters);
        final Object createdId = id;
        return findById(id).orElseThrow(() -> new IllegalStateException("Created row " + createdId + " not found in " + table));
    }

    public Set<T> find(final WhereClause whereClause) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        final String sql = "SELECT * FROM " + table + " WHERE " + whereClause.toSql(parameters);
        log.trace("{} {}", sql, parameters.getValues());
        return new LinkedHashSet<>(jdbcTemplate.query(sql, parameters, rowMapper));
    }

    public Optional<T> getById(final ID id) {
        return findById(id);
    }

    /**
     * Updates the given columns of the bean's row and returns the row as read back. A null value leaves its column as it
     * is (as in {@link FlatWhere}, null means "not given"), so a partial update can pass every column.
     */
    public T updateOne(final T bean, final Object... columnValuePairs) {
        final Object id = ormMetadata.getId(bean);
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        final List<String> assignments = new ArrayList<>();
        for (int i = 0; i < columnValuePairs.length; i += 2) {
            if (columnValuePairs[i + 1] != null) {
                assignments.add(SqlValues.column(columnValuePairs[i]) + " = " + SqlValues.bind(parameters, columnValuePairs[i + 1]));
            }
        }
        if (assignments.isEmpty()) {
            return findById(id).orElse(null);
        }
        final String sql = "UPDATE " + table + " SET " + String.join(", ", assignments)
                + " WHERE " + byId(id).toSql(parameters);
        log.trace("{} {}", sql, parameters.getValues());
        jdbcTemplate.update(sql, parameters);
        return findById(id).orElse(null);
    }

    public int delete(final WhereClause whereClause) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        final String sql = "DELETE FROM " + table + " WHERE " + whereClause.toSql(parameters);
        log.trace("{} {}", sql, parameters.getValues());
        return jdbcTemplate.update(sql, parameters);
    }

    private Optional<T> findById(final Object id) {
        return find(byId(id)).stream().findFirst();
    }

    private WhereClause byId(final Object id) {
        return FlatWhere.column(ormMetadata.getIdColumn(), Operators.eq(id));
    }
}
