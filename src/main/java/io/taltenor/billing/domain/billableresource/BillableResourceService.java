/*
 * Creates, looks up, updates and deletes billable resources, leaving all storage to the
 * repository. ContractService uses findByContractId and update to switch a contract's resources on
 * or off together. After creation this service changes only the active flag; the contract, type
 * and resource id are written once.
 */
package io.taltenor.billing.domain.billableresource;

import io.taltenor.billing.domain.billableresource.BillableResource.Fields;
import io.taltenor.billing.util.DataNotFoundException;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BillableResourceService {

    private final BillableResourceRepository repository;

    public BillableResourceService(final BillableResourceRepository repository) {
        this.repository = repository;
    }

    /**
     * A new resource gets a random id and always starts active, and its contract id comes from the
     * caller rather than from the create object.
     */
    public BillableResource create(final UUID contractId, final CreateBillableResource createBillableResource) {
        final BillableResource billableResource = this.repository.create(Fields.id, UUID.randomUUID(),
                Fields.contractId, contractId,
                Fields.resourceType, createBillableResource.getResourceType(),
                Fields.resourceId, createBillableResource.getResourceId(),
                Fields.active, true);
        log.info("Created billable resource {}", billableResource);
        return billableResource;
    }

    public Optional<BillableResource> get(final UUID id) {
        return this.repository.getById(id);
    }

    public Set<BillableResource> findByContractId(final UUID contractId) {
        return this.repository.find(FlatWhere.column(Fields.contractId, contractId));
    }

    public Set<BillableResource> findByResourceId(final UUID resourceId) {
        return this.repository.find(FlatWhere.column(Fields.resourceId, resourceId));
    }

    /**
     * The resource ids and active flag come from the find object, and the caller's authorization
     * constraints join the same condition under their own label.
     */
    public Set<BillableResource> findByResourceIds(final FindBillableResource findBillableResource,
                                                   final WhereClause authConstraints) {
        return this.repository.find(FlatWhere.all(Fields.resourceId, findBillableResource.getResourceIds(),
                Fields.active, findBillableResource.getActive(),
                "authorized billable resources", authConstraints));
    }

    /**
     * The resource is loaded first so that an unknown id raises DataNotFoundException instead of
     * reaching the write.
     */
    public BillableResource update(final UUID id, final UpdateBillableResource updateBillableResource) {
        final BillableResource billableResource = get(id)
                .orElseThrow(() -> new DataNotFoundException(String.format("Billable resource not found for id : %s", id)));
        return update(billableResource, updateBillableResource);
    }

    /**
     * Writes only the active flag, taken exactly as the update object holds it.
     */
    public BillableResource update(final BillableResource billableResource, final UpdateBillableResource updateBillableResource) {
        return this.repository.updateOne(billableResource, Fields.active, updateBillableResource.getActive());
    }

    /**
     * Deletes by an id condition and logs, without checking beforehand whether any row matches.
     */
    public void delete(final UUID id) {
        this.repository.delete(FlatWhere.column(Fields.id, id));
        log.info("Deleted billable resource {}", id);
    }

    public void delete(final BillableResource billableResource) {
        delete(billableResource.getId());
    }
}
