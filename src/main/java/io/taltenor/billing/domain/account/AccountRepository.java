/*
 * Stores accounts through the shared bean repository, which maps rows to Account through its
 * constructor, and adds a paged listing filtered by the active flag. The listing runs two
 * statements with the same parameters: one reads a page of rows and the other counts all matching
 * rows, which PageImpl reports as the total. The count statement does not use limit and offset.
 */
package io.taltenor.billing.domain.account;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;

import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AccountRepository extends CommonBeanRepository<Account, UUID> {

    private final NamedParameterJdbcTemplate namedJdbc;
    private final RowMapper<Account> rowMapper;

    public AccountRepository(@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
        super(dataSource, OrmMetadata.fromConstructor(Account.class), BeanConstructorRowMapper.from(Account.class));
        this.namedJdbc = new NamedParameterJdbcTemplate(dataSource);
        this.rowMapper = BeanConstructorRowMapper.from(Account.class);
    }

    public Page<Account> list(boolean active, Pageable pageable) {
        MapSqlParameterSource params = new MapSqlParameterSource()
            .addValue("active", active)
            .addValue("limit", pageable.getPageSize())
            .addValue("offset", pageable.getOffset());
        // Ordering by createdAt and then id gives a total order, so consecutive pages neither
        // repeat nor skip rows while the table is unchanged. For example, page 2 with size 20 has
        // offset 40 and returns matching rows 41 to 60.
        List<Account> accounts = namedJdbc.query("""
            SELECT * FROM Account
            WHERE active = :active
            ORDER BY createdAt, id
            LIMIT :limit OFFSET :offset
            """, params, rowMapper);
        Long total = namedJdbc.queryForObject("SELECT COUNT(*) FROM Account WHERE active = :active", params, Long.class);
        // If the count comes back null, the total is 0.
        return new PageImpl<>(accounts, pageable, total != null ? total : 0L);
    }
}
