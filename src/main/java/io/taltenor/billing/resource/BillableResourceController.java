/*
 * Exposes REST endpoints under /billable-resources to create, read, search, update and delete
 * billable resources, each tied to a contract by its contract id. Every endpoint first resolves
 * the contract or contracts involved and runs an authorization check before
 * BillableResourceService is called. Lookups by subscription or contract id choose the check from
 * the owning account's billing mode, and a lookup by billing account id uses an account read
 * check. Search results become maps through a shared, statically configured ObjectMapper, and with
 * expand the contract id is swapped for the full contract. Missing data is reported as
 * DataNotFoundException.
 */
package io.taltenor.billing.resource;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.billableresource.BillableResource;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.billableresource.CreateBillableResource;
import io.taltenor.billing.domain.billableresource.UpdateBillableResource;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.DataNotFoundException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for Managing Billable Resources.
 *
 * This is an abstraction to associate resources to contracts.
 *
 */
@Slf4j
@RestController
public class BillableResourceController {
    /**
     * One mapper shared by all requests and configured only once, in the static block below.
     * JavaTimeModule lets it handle any java.time values, and turning off
     * WRITE_DATES_AS_TIMESTAMPS makes those values ISO-8601 text, not numbers, in the maps built
     * by buildResponse.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * Collaborators injected through the constructor. The contract and account services feed the
     * validateGetContract helpers at the bottom, which decide which AuthUtilService check applies.
     */
    private final BillableResourceService billableResourceService;
    private final ContractService contractService;
    private final AccountService accountService;
    private final AuthUtilService authUtilService;

    @Autowired
    public BillableResourceController(final BillableResourceService billableResourceService,
                                      final ContractService contractService,
                                      final AccountService accountService,
                                      final AuthUtilService authUtilService) {
        this.billableResourceService = billableResourceService;
        this.contractService = contractService;
        this.accountService = accountService;
        this.authUtilService = authUtilService;
    }


    /**
     * Create a billable resource.
     *
     * @param subscriptionId - subscriptionId for produts/service instances for which
     *                       the billable resource needs to be created. This is NOT same as
     *                       contractId, nor the id of the product.
     * @param createBillableResource create request body.
     * @return created billable resource.
     */
    @PostMapping(value = "/billable-resources", produces = APPLICATION_JSON_VALUE)
    public BillableResource createBillableResource(@RequestParam(value = "subscriptionId") final String subscriptionId,
                                                   @Valid @RequestBody final CreateBillableResource createBillableResource) {
        // Get Contract for the subscription
        final Contract contractForSubscription = validateGetContractBySubscriptionId(subscriptionId);
        // Create billable resource
        return this.billableResourceService.create(contractForSubscription.getId(), createBillableResource);
    }

    /**
     * Get billable resource for the resource Id.
     *
     * @param billableResourceId - Id of the billable resource.
     * @return billable resource for the id.
     */
    @GetMapping(value = "/billable-resources/{billableResourceId}", produces = APPLICATION_JSON_VALUE)
    public BillableResource getBillableResource(@NotNull @PathVariable(name = "billableResourceId") final UUID billableResourceId) {
        // Existence is checked before access, so an unknown id gives not-found whatever the
        // caller's rights.
        final Optional<BillableResource> billableResource =  this.billableResourceService.get(billableResourceId);
        if (billableResource.isEmpty()) {
            throw new DataNotFoundException(String.format("Billable resource not found for id : %s", billableResourceId));
        }
        // The returned contract is not used here. Only the exceptions thrown for a missing
        // contract, a missing account, an unsupported billing mode or a failed authorization
        // matter.
        validateGetContractById(billableResource.get().getContractId());
        return billableResource.get();
    }

    /**
     * Find the billable resources for the caller. Supports the following parameters.
     *
     *<p>subscriptionId - get resources associated with contract associated with subscriptionId.</p>
     *<p>billingAccountId - get resources associated with contract associated with billingAccountId.</p>
     *<p>resourceId - get resources associated with the given resourceId.</p>
     *
     * At least one of the above parameters needs to be sent in the request. resourceId takes
     * precedence, then billingAccountId, then subscriptionId.
     *
     * @param subscriptionId - subscriptionId for produts/service instances for which
     *                       the billable resources need to be retrieved.
     * @param billingAccountId - billing account Id for which resources need to be retrieved.
     * @param resourceId - Id of the resource / resources to be retrieved.
     * @param expand - whether to replace the contract id with the full contract.
     * @return set of billable resources for the caller.
     */
    @GetMapping(value = "/billable-resources", produces = APPLICATION_JSON_VALUE)
    public Set<Map<String,Object>> findBillableResource(@RequestParam(value = "subscriptionId", required = false) final String subscriptionId,
                                               @RequestParam(value = "billingAccountId", required = false) final UUID billingAccountId,
                                               @RequestParam(value = "resourceId", required = false) final UUID resourceId,
                                               @RequestParam(value = "expand", required = false, defaultValue = "false") final boolean expand) {

        // If all three are absent the request is rejected. If several are present, only the first
        // one in the order resourceId, billingAccountId, subscriptionId is used, and the others
        // are ignored.
        if ((subscriptionId == null) && (billingAccountId == null) && (resourceId == null)) {
            throw new IllegalArgumentException("Request parameters should have at least one of [subscriptionId,billingAccountId,resourceId]");
        }

        if (resourceId != null) {
            // One resource id can match several billable resources, which may belong to different
            // contracts.
            final Set<BillableResource> billableResources = this.billableResourceService.findByResourceId(resourceId);
            if (CollectionUtils.isEmpty(billableResources)) {
                throw new DataNotFoundException(String.format("Could not find billable resources for resource id : %s", resourceId));
            }
            // Each distinct contract id is checked once. If the caller fails the check for any one
            // of them, the whole request fails; the rest are not returned as a partial set.
            billableResources.stream().map(BillableResource::getContractId).distinct().forEach(this::validateGetContractById);
            return buildResponse(billableResources, expand);
        }

        Set<Contract> contracts = Collections.emptySet();
        // validateGetContractByAccountId throws instead of returning an empty set, so the
        // subscriptionId fallback below runs only when billingAccountId is absent. For example,
        // billingAccountId=A with no contracts plus subscriptionId=S gives not-found for A, and S
        // is never tried.
        if (billingAccountId != null) {
            contracts = validateGetContractByAccountId(billingAccountId);
        }

        if (CollectionUtils.isEmpty(contracts) && (subscriptionId != null)) {
            // The single contract found for the subscription is wrapped in a set, so both paths
            // share the stream below.
            contracts = new HashSet<>(Collections.singletonList(validateGetContractBySubscriptionId(subscriptionId)));
        }

        if (CollectionUtils.isEmpty(contracts)) {
            throw new DataNotFoundException("Could not find billable resources for the request parameters provided");
        }

        // Resources from every contract are merged into one set, so any that are equal collapse
        // into one entry.
        final Set<BillableResource> billableResources = contracts.stream().map(contract ->
                this.billableResourceService.findByContractId(contract.getId()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // Contracts that exist but hold no resources still give not-found rather than an empty
        // result.
        if (CollectionUtils.isEmpty(billableResources)) {
            throw new DataNotFoundException("Could not find billable resources for the request parameters provided");
        }

        return buildResponse(billableResources, expand);
    }

    /**
     * Converts each resource into a map. Without expand the map holds the mapper's own keys. With
     * expand the keys follow BillableResource.Fields and the contract id is replaced by the
     * contract itself.
     */
    private Set<Map<String, Object>> buildResponse(Set<BillableResource> billableResources, boolean expand) {
        return billableResources.stream().map(billableResource -> {
            // convertValue serializes through the mapper configured above, so date handling here
            // matches the static settings.
            Map<String, Object> billableResourceMap = objectMapper.convertValue(billableResource, new TypeReference<>() {});
            if (!expand) return billableResourceMap;
            Map<String, Object> billableResourceSortedMap = new LinkedHashMap<>();
            // Rebuilds the map in the order of BillableResource.Fields.values(). A converted key
            // with no matching constant is dropped, and a constant with no converted value is
            // stored as null.
            Arrays.stream(BillableResource.Fields.values()).forEach(key -> {
                if (BillableResource.Fields.contractId.equals(key)) {
                    // The contractId entry is replaced at the same position by a "contract" entry
                    // holding the full Contract. If the contract is not found, no entry is added
                    // at all. The lookup is repeated for every resource, even when resources share
                    // a contract.
                    contractService.getContractById(billableResource.getContractId()).ifPresent(contract -> billableResourceSortedMap.put("contract", contract));
                } else {
                    billableResourceSortedMap.put(key.name(), billableResourceMap.get(key.name()));
                }
            });
            // The resulting maps are collected into a set, so maps with equal contents would
            // appear once.
            return billableResourceSortedMap;
        }).collect(Collectors.toSet());
    }

    /**
     * Update the billable resource with the given Id.
     *
     * @param billableResourceId - Id of the resource to be modified.
     * @param updateBillableResource - update request body.
     * @return - Modified billable resource.
     */
    @PutMapping(value = "/billable-resources/{billableResourceId}", produces = APPLICATION_JSON_VALUE)
    public BillableResource updateBillableResource(@NotNull @PathVariable(name = "billableResourceId") final UUID billableResourceId,
                                                   @Valid @RequestBody final UpdateBillableResource updateBillableResource) {
        // Get the billable resource and check access to its contract
        final Optional<BillableResource> billableResource = this.billableResourceService.get(billableResourceId);
        // As in getBillableResource, not-found comes before the access check, and the contract
        // check must pass before the service update runs.
        if (billableResource.isEmpty()) {
            throw new DataNotFoundException(String.format("Billable resource not found for id : %s", billableResourceId));
        }
        validateGetContractById(billableResource.get().getContractId());
        return this.billableResourceService.update(billableResourceId, updateBillableResource);
    }

    @DeleteMapping(value = "/billable-resources/{billableResourceId}", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> deleteBillableResource(@NotNull @PathVariable(name = "billableResourceId") final UUID billableResourceId) {
        // The resource must exist and its contract must pass the same checks before the delete is
        // issued.
        final Optional<BillableResource> billableResource = this.billableResourceService.get(billableResourceId);
        if (billableResource.isEmpty()) {
            throw new DataNotFoundException(String.format("Billable resource not found for id : %s", billableResourceId));
        }
        validateGetContractById(billableResource.get().getContractId());
        this.billableResourceService.delete(billableResourceId);
        // Replies 202 Accepted with an empty body once the service delete returns.
        return ResponseEntity.accepted().build();
    }

    /**
     * Authorization here is an account read check, and it runs before the lookup, so an
     * unauthorized caller fails before learning whether contracts exist. An empty result throws,
     * so callers never receive an empty set.
     */
    private Set<Contract> validateGetContractByAccountId(final UUID billingAccountId) {
        // Check if caller is authorized
        this.authUtilService.validateAccountRead(billingAccountId);

        // Get contracts for account
        Set<Contract> contractsByAccountId = this.contractService.findContract(
                billingAccountId,
                true
        );

        if (CollectionUtils.isEmpty(contractsByAccountId)) {
            throw new DataNotFoundException(String.format("Could not find valid contract for billing account id : %s", billingAccountId));
        }

        return contractsByAccountId;
    }

    /**
     * Contracts are looked up first and authorization follows. When several contracts match, only
     * the first one the set's iterator yields is used, and its account decides which check runs.
     */
    private Contract validateGetContractBySubscriptionId(final String subscriptionId) {
        // Get contracts for subscription
        Set<Contract> contractsBySubscriptionId = this.contractService.findContract(
                null,
                subscriptionId,
                true
        );

        // No matching contract means not-found, before any account or authorization work.
        if (CollectionUtils.isEmpty(contractsBySubscriptionId)) {
            throw new DataNotFoundException(String.format("Could not find valid contract for subscription id : %s", subscriptionId));
        }

        final Contract contractForSubscription = contractsBySubscriptionId.iterator().next();

        // Fetch account
        final Optional<Account> accountById = this.accountService.getAccountById(contractsBySubscriptionId.iterator().next().getAccountId());
        // A contract whose account is missing is reported as not-found for the subscription.
        if (accountById.isEmpty()) {
            throw new DataNotFoundException(String.format("Could not find valid billing account for subscription id : %s", subscriptionId));
        }

        // Check if caller is authorized
        if (BillingMode.Enterprise.equals(accountById.get().getBillingMode())) {
            // Enterprise and SelfService accounts each have their own check, keyed by the
            // contract's account id. Any other mode, null included because equals on the constant
            // returns false, ends in IllegalStateException.
            this.authUtilService.validateEnterpriseSubscriptionUpdate(contractForSubscription.getAccountId());
        } else if (BillingMode.SelfService.equals(accountById.get().getBillingMode())) {
            this.authUtilService.validateSelfServiceSubscriptionUpdate(contractForSubscription.getAccountId());
        } else {
            throw new IllegalStateException(String.format("Unsupported or Invalid billing mode : %s for subscription id : %s",
                    accountById.get().getBillingMode(), subscriptionId));
        }
        return contractForSubscription;
    }

    /**
     * The same account and billing-mode check as the subscription path, but starting from a
     * contract id and keyed by the fetched account's id. An unsupported mode raises
     * IllegalArgumentException here. The callers in this class use the returned contract only for
     * the exceptions thrown along the way.
     */
    private Contract validateGetContractById(final UUID contractId) {
        Optional<Contract> contractById = this.contractService.getContractById(contractId);
        if (contractById.isEmpty()) {
            throw new DataNotFoundException(String.format("Could not find contract for id : %s", contractId));
        }
        final Optional<Account> accountById = this.accountService.getAccountById(contractById.get().getAccountId());
        if (accountById.isEmpty()) {
            throw new DataNotFoundException(String.format("Could not find valid billing account for contract id : %s", contractId));
        }

        if (BillingMode.Enterprise.equals(accountById.get().getBillingMode())) {
            this.authUtilService.validateEnterpriseSubscriptionUpdate(accountById.get().getId());
        } else if (BillingMode.SelfService.equals(accountById.get().getBillingMode())) {
            this.authUtilService.validateSelfServiceSubscriptionUpdate(accountById.get().getId());
        } else {
            throw new IllegalArgumentException(String.format("Unsupported or Invalid billing mode : %s for contract id : %s",
                    accountById.get().getBillingMode(), contractId));
        }
        return contractById.get();
    }
}
