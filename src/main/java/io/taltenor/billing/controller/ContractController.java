/*
 * Exposes REST endpoints under /contracts to create, read, search and update billing contracts,
 * with storage left to ContractService. Handlers that work on an existing contract first load it,
 * then check the caller against that contract's account id through AuthUtilService. Read endpoints
 * quietly drop contracts that fail the read check. Write endpoints call the update check and let
 * its exception propagate. Creation confirms the account exists before the update check, turns
 * missing string fields into empty strings and, when no status is given, derives one from the ids
 * supplied.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.service.AuthUtilService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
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
     * Prefix of the error raised when a create request names an account that cannot be found; the
     * requested id is appended after it.
     */
    private static final String INVALID_ACCOUNT_ID_PROPERTY = "Invalid accountId property: ";

    private final ContractService contractService;

    private final AccountService accountService;

    private final AuthUtilService authUtilService;

    /**
     * Constructor injection; the parameter order differs from the field order, but each service is
     * assigned to its field by name.
     */
    @Autowired
    public ContractController(
            final AccountService accountService,
            final ContractService contractService,
            final AuthUtilService authUtilService) {
        this.contractService = contractService;
        this.accountService = accountService;
        this.authUtilService = authUtilService;
    }

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public Contract createContract(@Valid @RequestBody CreateContractCommand createContract) {
        log.info("Contract create request {}.", createContract);

        // The account is looked up before any authorisation, so an unknown id fails with
        // IllegalArgumentException before the update check runs.
        Optional<Account> account = accountService.getAccountById(createContract.getAccountId());
        if (account.isEmpty()) {
            throw new IllegalArgumentException(INVALID_ACCOUNT_ID_PROPERTY + createContract.getAccountId());
        }

        // Runs after the existence check and before creation, so a caller who may not update this
        // account causes an exception and no contract is written.
        authUtilService.validateAccountUpdate(createContract.getAccountId());

        // Null strings become "", so the service never receives null for them. An explicit status
        // wins; otherwise the status comes from the raw ids before that defaulting, e.g.
        // providerId "p1" with productId null gives NO_SUBSCRIPTION.
        Contract contract = contractService.createContract(account.get().getId(),
                createContract.getProvider(),
                createContract.getProviderId() != null ? createContract.getProviderId() : "",
                createContract.getProductId() != null ? createContract.getProductId() : "",
                createContract.getProductName() != null ? createContract.getProductName() : "",
                createContract.getStatus() != null ? createContract.getStatus()
                        : getContractStatus(createContract.getProviderId(), createContract.getProductId()));
        log.info("Created billing contract {}", contract);
        return contract;
    }

    /**
     * hasLength treats null and "" alike. Both ids present gives ACTIVE_SUBSCRIPTION and only
     * providerId gives NO_SUBSCRIPTION. Neither id, or a productId without a providerId, falls
     * through to INITIALISING.
     */
    private Status getContractStatus(String providerId, String productId) {
        if (StringUtils.hasLength(providerId) && StringUtils.hasLength(productId)) {
            return Status.ACTIVE_SUBSCRIPTION;
        } else if (StringUtils.hasLength(providerId)) {
            return Status.NO_SUBSCRIPTION;
        } else {
            return Status.INITIALISING;
        }
    }

    @GetMapping(value = "/{contractId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Contract getContract(@NotNull @PathVariable(name = "contractId") UUID contractId) {
        // A missing contract and one the caller may not read both come back as null, because any
        // exception from the read check is swallowed. Callers therefore cannot tell the two cases
        // apart.
        return contractService.getContractById(contractId).filter(contract -> {
            try {
                authUtilService.validateAccountRead(contract.getAccountId());
            } catch (Exception e) {
                return false;
            }
            return true;
        }).orElse(null);
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public Set<Contract> findContracts(
            @RequestParam(value = "active", required = false) Boolean active,
            @RequestParam(value = "accountId", required = false) UUID accountId,
            @RequestParam(value = "providerId", required = false) String providerId,
            @RequestParam(value = "productId", required = false) String productId,
            @RequestParam(value = "createdAfter", required = false) Timestamp createdAfter,
            @RequestParam(value = "createdBefore", required = false) Timestamp createdBefore) {
        // Each filter is optional and forwarded as received; the third argument is always passed
        // as null from here.
        Set<Contract> contracts = contractService.findContracts(active, accountId, null, providerId, productId, createdAfter, createdBefore);
        // CollectionUtils.isEmpty covers both null and empty results, so either one yields an
        // empty set.
        if (!CollectionUtils.isEmpty(contracts)) {
            // Each contract is checked on its own, and those whose account fails the read check
            // are silently removed rather than failing the whole request.
            return contracts.stream().filter(contract -> {
                try {
                    authUtilService.validateAccountRead(contract.getAccountId());
                } catch (Exception e) {
                    return false;
                }
                return true;
            }).collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    @PutMapping(value = "/{contractId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public Contract updateContract(
            @NotNull @PathVariable(name = "contractId") UUID contractId,
            @Valid @RequestBody UpdateContractCommand updateContractCommand) {

        // The update check uses the account id of the stored contract, since the request body
        // carries no account id.
        Optional<Contract> contract = contractService.getContractById(contractId);
        if (contract.isEmpty()) {
            throw new IllegalArgumentException("Contract not found");
        }

        authUtilService.validateAccountUpdate(contract.get().getAccountId());
        return contractService.updateContract(contract.get(), updateContractCommand);
    }

    @PatchMapping(value = "/{contractId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public Contract updateContractsState(
            @NotNull @PathVariable(name = "contractId") UUID id,
            @Valid @RequestBody UpdateContractStateCommand updateContractState) {

        Optional<Contract> contract = contractService.getContractById(id);
        if (contract.isEmpty()) {
            throw new IllegalArgumentException("Contract not found");
        }

        authUtilService.validateAccountUpdate(contract.get().getAccountId());
        Contract updatedContract;
        // ACTIVE maps to true; any other value, here only INACTIVE, maps to false. @Valid with
        // @NotNull rejects a body without a state before this point.
        if (ContractState.ACTIVE.equals(updateContractState.getContractState())) {
            updatedContract = contractService.setContractState(contract.get(), true);
        } else {
            updatedContract = contractService.setContractState(contract.get(), false);
        }

        // If the service returns null, the caller gets the contract as it was loaded before the
        // call.
        return updatedContract == null ? contract.get() : updatedContract;
    }

    /**
     * Target state sent in the PATCH body and translated to a boolean for the service.
     */
    public enum ContractState {
        ACTIVE,
        INACTIVE
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UpdateContractStateCommand {
        @NotNull
        ContractState contractState;
    }

    /**
     * PUT body, and the base of the create body; every field is optional here.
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

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class CreateContractCommand extends UpdateContractCommand {
        @NotNull
        private final UUID accountId;
        @NotNull
        private final Provider provider;

        /**
         * Jackson binds the two final fields through this annotated constructor; the optional
         * fields come from the setters inherited from UpdateContractCommand.
         */
        @ConstructorProperties({"accountId", "provider"})
        public CreateContractCommand(UUID accountId, Provider provider) {
            this.accountId = accountId;
            this.provider = provider;
        }
    }
}
