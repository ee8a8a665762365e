/*
 * Serves REST endpoints under /contracts to create contracts for an existing account, read and
 * filter them, replace their provider and product fields, and switch them active or inactive.
 * Writes look up the contract or account first, then require an account update check through
 * AuthUtilService before ContractService changes anything. Reads instead drop every contract whose
 * account read check throws, so contracts the caller may not see are hidden rather than refused.
 * The nested command classes are the JSON request bodies, and ContractState maps onto the boolean
 * passed to setContractState.
 */
package io.taltenor.billing.resource;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.contract.Status;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/contracts")
public class ContractController {

    /**
     * Prefix of the error raised when the account id in a create request does not exist.
     */
    private static final String INVALID_ACCOUNT_ID_PROPERTY = "Invalid accountId property: ";
    private final ContractService contractService;

    private final AccountService accountService;

    private final AuthUtilService authUtilService;

    @Autowired
    public ContractController(final AccountService accountService,
                              final ContractService contractService,
                              final AuthUtilService authUtilService) {
        this.contractService = contractService;
        this.accountService = accountService;
        this.authUtilService = authUtilService;
    }

    @PostMapping(consumes = "application/json")
    public Contract createContract(@Valid @RequestBody final CreateContractCommand createContract) {
        // @ToString on CreateContractCommand does not include the superclass, so only accountId
        // and provider appear in this log line.
        log.info("Contract create request {}.", createContract);

        // The account's existence is checked before the update check, so an unknown id gives
        // IllegalArgumentException whatever the caller's rights.
        final Optional<Account> account = accountService.getAccountById(createContract.getAccountId());
        if (account.isEmpty()) {
            throw new IllegalArgumentException(INVALID_ACCOUNT_ID_PROPERTY + createContract.getAccountId());
        }

        this.authUtilService.validateAccountUpdate(createContract.getAccountId());

        // Null optional fields are stored as empty strings. Without an explicit status, one is
        // derived from the raw providerId and productId; for example, providerId "p" with no
        // productId gives NO_SUBSCRIPTION.
        Contract contract = contractService.createContract(
            account.get().getId(),
            createContract.getProvider(),
            createContract.getProviderId() != null ? createContract.getProviderId() : "",
            createContract.getProductId() != null ? createContract.getProductId() : "",
            createContract.getProductName() != null ? createContract.getProductName() : "",
            createContract.getStatus() != null ? createContract.getStatus() : getContractStatus(
                createContract.getProviderId(), createContract.getProductId())
        );
        log.info("Created billing contract {}", contract);

        return contract;
    }

    private Status getContractStatus(final String providerId,
                                     final String productId) {
        // hasLength is false for both null and "". So both values set gives ACTIVE_SUBSCRIPTION,
        // only providerId gives NO_SUBSCRIPTION, and anything else, including productId alone,
        // gives INITIALISING.
        if (StringUtils.hasLength(providerId) && StringUtils.hasLength(productId)) {
            return Status.ACTIVE_SUBSCRIPTION;
        }
        if (StringUtils.hasLength(providerId)) {
            return Status.NO_SUBSCRIPTION;
        }

        return Status.INITIALISING;
    }

    @GetMapping(value = "/{contractId}", produces = "application/json")
    public Contract getContract(@NotNull @PathVariable(name = "contractId") final UUID contractId) {
        // Returns null, with no error, both for an unknown id and when the read check for the
        // owning account throws. Any exception type counts as no read permission.
        return this.contractService.getContractById(contractId).filter(contract -> {
            try {
                this.authUtilService.validateAccountRead(contract.getAccountId());
                //If validation passes we have read permissions
                return true;
            } catch (final Exception ignored) {
                return false;
            }
        }).orElse(null);
    }

    @GetMapping(produces = "application/json")
    public Set<Contract> findContracts(@RequestParam(value = "active", required = false) final Boolean active,
                                       @RequestParam(value = "accountId", required = false) final UUID accountId,
                                       @RequestParam(value = "providerId", required = false) final String providerId,
                                       @RequestParam(value = "productId", required = false) final String productId,
                                       @RequestParam(value = "createdAfter", required = false) final Timestamp createdAfter,
                                       @RequestParam(value = "createdBefore", required = false) final Timestamp createdBefore
    ) {

        // Every filter is passed through as given, nulls included. The third argument is always
        // null from this endpoint.
        final Set<Contract> contracts = this.contractService.findContracts(active, accountId, null, providerId, productId, createdAfter, createdBefore);

        if (!CollectionUtils.isEmpty(contracts)) {
            // Each contract is kept only if the read check for its account passes. Failures are
            // dropped silently, so a caller without rights sees a smaller or empty set.
            return contracts.stream().filter(contract -> {
                try {
                    this.authUtilService.validateAccountRead(contract.getAccountId());
                    //If validation passes we have read permissions
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }).collect(Collectors.toSet());
        }
        // Both a null and an empty service result give an empty set.
        return Collections.emptySet();
    }


    @PutMapping(value = "/{contractId}", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public Contract updateContract(@NotNull @PathVariable(name = "contractId") final UUID contractId,
                                   @Valid @RequestBody final UpdateContractCommand updateContractCommand) {

        // An unknown contract is reported as IllegalArgumentException, and the update check on its
        // account must pass before the service applies the body.
        final Optional<Contract> contract = this.contractService.getContractById(contractId);
        if (contract.isEmpty()) {
            throw new IllegalArgumentException("Contract not found");
        }
        this.authUtilService.validateAccountUpdate(contract.get().getAccountId());
        return this.contractService.updateContract(contract.get(), updateContractCommand);
    }

    @PatchMapping(value = "/{contractId}", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public Contract updateContractsState(@NotNull @PathVariable(name = "contractId") UUID id,
                                           @Valid @RequestBody final UpdateContractStateCommand updateContractState) {
        final Optional<Contract> contract = this.contractService.getContractById(id);
        if (contract.isEmpty()) {
            throw new IllegalArgumentException("Contract not found");
        }
        this.authUtilService.validateAccountUpdate(contract.get().getAccountId());


        final Contract updatedContract;
        // ACTIVE maps to true and every other value, that is INACTIVE, maps to false. @NotNull on
        // the field with @Valid on the body rejects a missing state before this point.
        if (ContractState.ACTIVE.equals(updateContractState.getContractState())) {
             updatedContract = this.contractService.setContractState(contract.get(), true);
        } else {
            updatedContract = this.contractService.setContractState(contract.get(), false);
        }
        // If the service returns null, the contract as read before the change is returned instead.
        return (updatedContract == null) ? contract.get() : updatedContract;
    }

    /**
     * PUT body whose fields are all optional. It is also the base of CreateContractCommand, which
     * adds the required fields.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UpdateContractCommand {
        private String providerId;
        private String productId;
        private String productName;
        private Status status;
    }


    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    @AllArgsConstructor
    public static final class CreateContractCommand extends UpdateContractCommand {
        @NotNull private final UUID accountId;
        @NotNull private final Provider provider;
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UpdateContractStateCommand {
        /**
         * Required target state for the PATCH endpoint.
         */
        @NotNull ContractState contractState;
    }

    /**
     * Only ACTIVE is tested by name in updateContractsState, so any other constant is treated as
     * inactive.
     */
    public enum ContractState {
        ACTIVE,
        INACTIVE
    }
}
