/*
 * Immutable record of one ancestor-to-descendant link in the account tree. It holds the parent,
 * the child, the tree's root and how many levels separate them, and depth 0 is used for an
 * account's link to itself. The generated Fields enum names the columns the repository writes and
 * filters on, and a set deletedAt marks a link as removed.
 */
package io.taltenor.billing.domain.accounthierarchy;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;
import lombok.experimental.FieldNameConstants;

@Value
@FieldNameConstants(asEnum = true)
@AuthResourceType(parent = Account.class, parentId="accountId")
public class AccountHierarchy {
    @Relation
    @NotNull
    UUID id;
    @Relation(name="account", to= Account.class)
    @NotNull
    UUID parentAccountId;
    @Relation(name="account", to= Account.class)
    @NotNull
    UUID childAccountId;
    @Relation(name="account", to= Account.class)
    @NotNull
    UUID rootAccountId;
    @NotNull
    Integer depth;

    @NotNull
    Instant createdAt;
    @NotNull
    Instant updatedAt;
    @NotNull
    Instant deletedAt;
}
