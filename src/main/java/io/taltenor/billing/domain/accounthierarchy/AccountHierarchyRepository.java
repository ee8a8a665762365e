/*
 * Reads and writes account-tree link rows through a generic bean repository built from the
 * AccountHierarchy constructor. Most queries combine equality on Fields columns with a deletedAt
 * IS NULL test, so they see only active links; findByAccount has no such test and returns removed
 * links too. Removal never deletes a row; it stamps deletedAt with the current time.
 */
package io.taltenor.billing.domain.accounthierarchy;

import io.taltenor.billing.domain.accounthierarchy.AccountHierarchy.Fields;
import io.taltenor.billing.domain.util.DeletedAtConverter;
import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.springframework.core.convert.converter.Converter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class AccountHierarchyRepository {

    private final CommonBeanRepository<AccountHierarchy, UUID> repository;


    @SneakyThrows
    public AccountHierarchyRepository(DataSource dataSource) {
        OrmMetadata<AccountHierarchy> ormMetaData = OrmMetadata.fromConstructor(AccountHierarchy.class);
        // Rows are mapped back through the entity's constructor, with DeletedAtConverter supplied
        // for column conversion while mapping.
        RowMapper<AccountHierarchy> rowMapper = BeanConstructorRowMapper.from(AccountHierarchy.class, new Converter[]{new DeletedAtConverter()});

        this.repository = new CommonBeanRepository<>(dataSource, ormMetaData, rowMapper);
    }

    public AccountHierarchy create(@NotNull final UUID parentAccountId, @NotNull final UUID childAccountId, @NotNull final UUID rootAccountId, @NotNull final Integer depth) {
        // Each link gets a fresh random id, and deletedAt is written as null so the new row
        // matches the active-only queries.
        return this.repository.create(Fields.id, UUID.randomUUID(), Fields.parentAccountId, parentAccountId,
                Fields.childAccountId, childAccountId, Fields.rootAccountId, rootAccountId,
                Fields.deletedAt, null, Fields.depth, depth);
    }

    /**
     * Returns the active links of one child at an exact depth; with depth 0 this is the child's
     * self row, whose rootAccountId names the tree root.
     */
    public Set<AccountHierarchy> find(@NotNull final UUID childAccountId, @NotNull final Integer depth) {
        return this.repository.find(FlatWhere.all(Fields.childAccountId, childAccountId, Fields.depth, depth, Fields.deletedAt, Operators.isNull()));
    }

    public Set<AccountHierarchy> find(@NotNull final UUID accountId, @NotNull final UUID parentId) {
        return this.repository.find(FlatWhere.all("find query", this.toWhereClause(accountId, parentId)));
    }

    /**
     * No deletedAt filter, so links of the account that were already removed are returned as well.
     */
    public Set<AccountHierarchy> findByAccount(@NotNull final UUID accountId) {
        return this.repository.find(FlatWhere.all(Fields.childAccountId, accountId));
    }

    public Set<AccountHierarchy> findBychildId(@NotNull final UUID childAccountId) {
        // Same filter as find(childAccountId, 0): only the active depth-0 self row of the child.
        return this.repository.find(FlatWhere.all(Fields.childAccountId, childAccountId, Fields.depth, 0, Fields.deletedAt, Operators.isNull()));
    }

    public AccountHierarchy deleteAccountFromHierarchy(@NotNull final AccountHierarchy accountHierarchy) {
        final Instant now = Instant.now();
        // Soft delete: the row stays in the table with deletedAt written as epoch milliseconds, so
        // only queries that test deletedAt IS NULL stop seeing it.
        return this.repository.updateOne(accountHierarchy, Fields.deletedAt, now.toEpochMilli());
    }

    // Matches a path in which accountId is an ancestor of parentId.
    private WhereClause toWhereClause(UUID accountId, UUID parentId) {
        return FlatWhere.all(Fields.parentAccountId, accountId, Fields.childAccountId, parentId, Fields.deletedAt, Operators.isNull());
    }
}
