/*
 * Manages contracts on top of ContractRepository: creating them active, finders that combine
 * criteria into one condition, paged listings passed through to the repository, partial updates
 * and activation changes. manageContractStateChange is the multi-step operation. Inside one
 * transaction it updates the contract and, when asked, every billable resource of that contract
 * through BillableResourceService.
 */
package io.taltenor.billing.domain.contract;

import io.taltenor.billing.controller.ContractController.UpdateContractCommand;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.billableresource.UpdateBillableResource;
import io.taltenor.billing.domain.contract.Contract.Fields;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.sql.Timestamp;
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
public class ContractService {

    private final ContractRepository repository;
    private final BillableResourceService billableResourceService;

    public ContractService(final ContractRepository repository, final BillableResourceService billableResourceService) {
        this.repository = repository;
        this.billableResourceService = billableResourceService;
    }

    /**
     * A new contract gets a random id and starts active; createdAt and updatedAt are not passed
     * here.
     */
    public Contract createContract(final UUID accountId, final Provider provider, final String providerId,
                                   final String productId, final String productName, final Status status) {
        return this.repository.create(Fields.id, UUID.randomUUID(), Fields.accountId, accountId,
                Fields.provider, provider, Fields.providerId, providerId, Fields.productId, productId,
                Fields.productName, productName, Fields.status, status, Fields.active, true);
    }

    public Optional<Contract> getContractById(final UUID id) {
        return this.repository.getById(id);
    }

    public Set<Contract> findContract(final UUID accountId) {
        return findContract(accountId, false);
    }

    public Set<Contract> findContract(final UUID accountId, final boolean activeOnly) {
        // When activeOnly is false, the active criterion is passed as null rather than false, so
        // the lookup is never limited to inactive contracts only.
        return this.repository.find(FlatWhere.all(Fields.accountId, accountId, Fields.active, activeOnly ? true : null));
    }

    /**
     * Matches on productName alone, with no active criterion.
     */
    public Set<Contract> findContract(final String productName) {
        return this.repository.find(FlatWhere.all(Fields.productName, productName));
    }

    public Set<Contract> findContract(final String providerId, final String productId) {
        return findContract(providerId, productId, false);
    }

    /**
     * Looks up by provider customer id and subscription id together; activeOnly behaves as in the
     * account lookup.
     */
    public Set<Contract> findContract(final String providerId, final String productId, final boolean activeOnly) {
        return this.repository.find(FlatWhere.all(Fields.providerId, providerId, Fields.productId, productId,
                Fields.active, activeOnly ? true : null));
    }

    /**
     * createdAt is given twice and bounded inclusively on both sides. For example, if createdAfter
     * and createdBefore are the same instant, only contracts created at exactly that instant
     * match.
     */
    public Set<Contract> findContracts(final Boolean active, final UUID accountId, final Provider provider,
                                       final String providerId, final String productId,
                                       final Timestamp createdAfter, final Timestamp createdBefore) {
        return this.repository.find(FlatWhere.all(Fields.active, active, Fields.accountId, accountId,
                Fields.provider, provider, Fields.providerId, providerId, Fields.productId, productId,
                Fields.createdAt, createdAfter != null ? Operators.gteq(createdAfter) : null,
                Fields.createdAt, createdBefore != null ? Operators.lteq(createdBefore) : null));
    }

    /**
     * The contract ids and active flag from the find object, plus the caller's authorization
     * constraints under their own label, form one condition.
     */
    public Set<Contract> findContractByIds(final FindContract findContract, final WhereClause authConstraints) {
        return this.repository.find(FlatWhere.all(Fields.id, findContract.getContractIds(),
                Fields.active, findContract.getActive(),
                "authorized contracts", authConstraints));
    }

    public Page<Contract> listContracts(final String planId, final boolean includeCancelled, final Pageable pageable) {
        return this.repository.listByPlan(planId, includeCancelled, pageable);
    }

    public Page<Contract> listContractsByProvider(final String provider, final boolean includeCancelled, final Pageable pageable) {
        return this.repository.listByProvider(provider, includeCancelled, pageable);
    }

    public Page<Contract> listCancelledContracts(final String planId, final Long fromTimeEpochMs, final Long toTimeEpochMs,
                                                 final Pageable pageable) {
        return this.repository.listCancelledByPlan(planId, fromTimeEpochMs, toTimeEpochMs, pageable);
    }

    /**
     * Sets the fields of the command that are not null; the others keep their values.
     */
    public Contract updateContract(final Contract contract, final UpdateContractCommand command) {
        final Contract updated = this.repository.updateOne(contract, Fields.providerId, command.getProviderId(),
                Fields.productId, command.getProductId(), Fields.productName, command.getProductName(), Fields.status, command.getStatus());
        log.info("Updated billing contract {}", updated);
        return updated;
    }

    /**
     * Changes only the active flag; unlike manageContractStateChange, it leaves status and
     * billable resources as they are.
     */
    public Contract setContractState(final Contract contract, final boolean active) {
        return this.repository.updateOne(contract, Fields.active, active);
    }

    /**
     * Activates or deactivates the contract with the given status. With updateBillableResources, the contract's
     * billable resources are activated or deactivated with it; without, they are left as they are (e.g. to be moved
     * to a new contract by the caller).
     */
    @Transactional
    public Contract manageContractStateChange(final Contract contract, final boolean active, final Status status,
                                              final boolean updateBillableResources) {
        // The contract is written first and then its resources, all in one transaction, so an
        // unchecked failure on any resource also rolls back the contract change.
        final Contract updated = this.repository.updateOne(contract, Fields.active, active, Fields.status, status);
        if (updateBillableResources) {
            // Every resource receives the same update object, so each gets the contract's new
            // active value. For example, deactivating a contract with three resources issues three
            // writes that set active to false.
            final UpdateBillableResource update = new UpdateBillableResource(active);
            this.billableResourceService.findByContractId(contract.getId())
                    .forEach(billableResource -> this.billableResourceService.update(billableResource, update));
        }
        log.info("Changed billing contract state {}", updated);
        return updated;
    }

    /**
     * Deletes by id only; the contract's billable resources are not touched here.
     */
    public void deleteContract(final Contract contract) {
        this.repository.delete(FlatWhere.column(Fields.id, contract.getId()));
        log.info("Deleted billing contract {}", contract.getId());
    }
}
