/*
 * Maintains the account tree as link rows, with a depth-0 self row for each account.
 * createAccountHierarchy first runs validate, which rejects self-parenting and a parent that
 * already lies below the account. It then adds a link one level deeper for each row found for the
 * parent, and finally the self row. Removal goes through the repository's soft delete, which
 * leaves rows in place with deletedAt set.
 */
package io.taltenor.billing.domain.accounthierarchy;

import jakarta.validation.constraints.NotNull;

import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class AccountHierarchyService {

    private final AccountHierarchyRepository repository;

    public AccountHierarchyService(final AccountHierarchyRepository repository) {
        this.repository = repository;
    }

    @Transactional
    public void createAccountHierarchy(final UUID accountId, final UUID parentAccountId) {
        this.validate(accountId, parentAccountId);

        UUID rootAccountId = accountId;
        if (parentAccountId != null) {
            final Set<AccountHierarchy> parentPaths = findHierarchyBychildId(parentAccountId);
            // The root comes from the first parent row's rootAccountId; if the parent has no
            // active self row, the parent itself is taken as the root.
            rootAccountId = parentPaths.stream().map(AccountHierarchy::getRootAccountId).findFirst().orElse(parentAccountId);
            for (final AccountHierarchy ah : parentPaths) {
                // Example: parent P with self row (P, P, root R, depth 0) yields the link (P, new
                // account A, R, 1).
                this.repository.create(ah.getParentAccountId(), accountId, rootAccountId, ah.getDepth() + 1);
            }
        }
        // The self row is written last. A new account with a null parent becomes its own root.
        this.repository.create(accountId, accountId,rootAccountId, 0);
    }

    /**
     * Returns the account's active self rows; the root is read from their rootAccountId.
     */
    public Set<AccountHierarchy> findRootAccountId(final UUID childAccountId) {
        return this.repository.find(childAccountId, 0);
    }

    public Set<AccountHierarchy> findHierarchyBychildId(final UUID childId) {
        return this.repository.findBychildId(childId);
    }

    @Transactional
    public AccountHierarchy removeAccountFromHierarchy(@NotNull final AccountHierarchy accountHierarchy) {
        return this.repository.deleteAccountFromHierarchy(accountHierarchy);
    }

    @Transactional
    public void deleteAccountFromHierarchy(@NotNull final UUID accountId) {
        // Selects the rows where the account is the child, including removed ones, and
        // soft-deletes each with a fresh timestamp.
        final Set<AccountHierarchy> upwardPaths = this.repository.findByAccount(accountId);
        for (final AccountHierarchy path : upwardPaths) {
            this.repository.deleteAccountFromHierarchy(path);
        }
        final Set<AccountHierarchy> downwardPaths = this.repository.findByAccount(accountId);
        for (final AccountHierarchy path : downwardPaths) {
            this.repository.deleteAccountFromHierarchy(path);
        }
    }

    public void validate(final UUID accountId, final UUID parentId) {
        // accountId must not be null, because equals is called on it; a null parentId passes this
        // check and means the account starts a new tree.
        if (accountId.equals(parentId)) {
            throw new IllegalArgumentException("An account cannot be its own parent.");
        }
        if (parentId != null) {
            // An active row with accountId as parent and parentId as child means the account
            // already sits above the proposed parent, so linking would form a loop. For example,
            // with the link (A, B) stored, placing A under B is refused.
            final Set<AccountHierarchy> ah = this.repository.find(accountId, parentId);
            if (!CollectionUtils.isEmpty(ah)) {
                throw new IllegalArgumentException("Circular reference detected!");
            }
        }
    }
}
