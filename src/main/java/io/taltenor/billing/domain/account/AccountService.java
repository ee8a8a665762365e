/*
 * Creates, reads and changes billing accounts, and keeps the account hierarchy in step with each
 * account's parentId through AccountHierarchyService. Creating an account or changing its parent
 * writes both the account row and the hierarchy inside one transaction, after checking that any
 * given parent exists. The simple setters each change one column and never touch the hierarchy.
 * Searches build one condition from a FindAccount plus optional authorization constraints.
 */
package io.taltenor.billing.domain.account;

import io.taltenor.billing.domain.account.Account.Fields;
import io.taltenor.billing.domain.accounthierarchy.AccountHierarchyService;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class AccountService {

    private final AccountRepository repository;
    private final AccountHierarchyService accountHierarchyService;

    public AccountService(final AccountRepository repository, final AccountHierarchyService accountHierarchyService) {
        this.repository = repository;
        this.accountHierarchyService = accountHierarchyService;
    }

    public Optional<Account> getAccountById(final UUID id) {
        return this.repository.getById(id);
    }

    /**
     * Creates a root account: the row is inserted without a parent, then registered in the
     * hierarchy with a null parent. An unchecked failure in that second step rolls back the
     * insert.
     */
    @Transactional
    public Account createAccount(final UUID attributionId, final BillingMode billingMode) {
        final Account account = insert(null, attributionId, billingMode);
        this.accountHierarchyService.createAccountHierarchy(account.getId(), null);
        log.info("Created billing account {}", account);
        return account;
    }

    /**
     * The parent is checked before the insert, so an unknown parentId throws
     * IllegalArgumentException and nothing is written.
     */
    @Transactional
    public Account createAccount(final UUID parentId, final UUID attributionId, final BillingMode billingMode) {
        requireParent(parentId);
        final Account account = insert(parentId, attributionId, billingMode);
        this.accountHierarchyService.createAccountHierarchy(account.getId(), parentId);
        log.info("Created billing account {} under parent account {}", account, parentId);
        return account;
    }

    /**
     * Same search with no authorization constraints (null).
     */
    public Set<Account> findAccounts(final FindAccount findAccount) {
        return findAccounts(findAccount, null);
    }

    /**
     * createdAt is given twice, once per bound, and both bounds are inclusive: createdAfter T1 and
     * createdBefore T2 select T1 <= createdAt <= T2.
     */
    public Set<Account> findAccounts(final FindAccount findAccount, final WhereClause authConstraints) {
        return this.repository.find(FlatWhere.all(
                Fields.billingMode, findAccount.getBillingMode(),
                Fields.parentId, findAccount.getParentId(),
                Fields.active, findAccount.getActive(),
                Fields.attributionId, findAccount.getAttributionId(),
                Fields.createdAt, findAccount.getCreatedAfter() != null ? Operators.gteq(findAccount.getCreatedAfter()) : null,
                Fields.createdAt, findAccount.getCreatedBefore() != null ? Operators.lteq(findAccount.getCreatedBefore()) : null,
                "authorized accounts", authConstraints));
    }

    public Page<Account> listAccounts(final boolean active, final Pageable pageable) {
        return this.repository.list(active, pageable);
    }

    public Account setBillingMode(final Account account, final BillingMode billingMode) {
        return this.repository.updateOne(account, Fields.billingMode, billingMode);
    }

    public Account setTrialExpiryTime(final Account account, final Instant trialExpiresOn) {
        return this.repository.updateOne(account, Fields.trialExpiresOn, trialExpiresOn);
    }

    public Account setAccountActivation(final Account account, final boolean active) {
        return this.repository.updateOne(account, Fields.active, active);
    }

    /**
     * validate runs before the delete, so if it throws, the current hierarchy entry is still
     * there. The account is then removed from the hierarchy, re-added under the new parent, and
     * its parentId column is written last, all within one transaction.
     */
    @Transactional
    public Account setParentAccountId(final Account account, final UUID parentId) {
        requireParent(parentId);
        this.accountHierarchyService.validate(account.getId(), parentId);
        this.accountHierarchyService.deleteAccountFromHierarchy(account.getId());
        this.accountHierarchyService.createAccountHierarchy(account.getId(), parentId);
        return this.repository.updateOne(account, Fields.parentId, parentId);
    }

    /**
     * Every new account gets a random id and starts active; trialExpiresOn is not set here.
     */
    private Account insert(final UUID parentId, final UUID attributionId, final BillingMode billingMode) {
        return this.repository.create(Fields.id, UUID.randomUUID(), Fields.parentId, parentId,
                Fields.attributionId, attributionId, Fields.billingMode, billingMode, Fields.active, true);
    }

    /**
     * Called before any write, so an unknown parent never leaves a partial account or a partial
     * hierarchy entry.
     */
    private void requireParent(final UUID parentId) {
        if (this.repository.getById(parentId).isEmpty()) {
            throw new IllegalArgumentException("Invalid parentId property: " + parentId);
        }
    }
}
