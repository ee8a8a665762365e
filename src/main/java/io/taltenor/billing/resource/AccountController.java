/*
 * Exposes REST endpoints to list, fetch, create and update billing accounts, delegating storage to
 * AccountService and permission checks to AuthUtilService. The single-account endpoints check
 * permission before touching data, while the listing checks each result after the search. Every
 * step is timed with its own StopWatch and its duration is logged in milliseconds. CreateCommand
 * and UpdateCommand carry the JSON request bodies checked by Bean Validation.
 */
package io.taltenor.billing.resource;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.util.DataNotFoundException;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
public class AccountController {

    private final AccountService accountService;
    private final ContractService contractService;
    private final AuthUtilService authUtilService;

    @Autowired
    public AccountController(AccountService accountService, ContractService contractService, AuthUtilService authUtilService) {
        this.accountService = accountService;
        this.contractService = contractService;
        this.authUtilService = authUtilService;
    }

    @GetMapping(value = "/accounts")
    public Set<Account> findAccounts(
            @RequestParam(value = "active", required = false) Boolean active,
            @RequestParam(value = "attributionId", required = false) UUID attributionId,
            @RequestParam(value = "parentId", required = false) UUID parentAccountId,
            @RequestParam(value = "createdAfter", required = false) Timestamp createdAfter,
            @RequestParam(value = "createdBefore", required = false) Timestamp createdBefore) {

        StopWatch watch = new StopWatch();
        watch.start();
        // The leading null fills the service's first filter, which this endpoint never sets; every
        // other filter may also be null when its parameter is absent.
        Set<Account> accounts = accountService.findAccounts(null, attributionId, parentAccountId, active, createdAfter, createdBefore);
        watch.stop();
        log.info("Total execution time to find billing accounts in millis: {}", watch.getTotalTimeMillis());

        // A new StopWatch keeps the next timing apart from the search time, because
        // getTotalTimeMillis sums every task a watch has run.
        watch = new StopWatch();
        if (CollectionUtils.isEmpty(accounts)) {
        	return new HashSet<>(0);
        } else if (accounts.size() == 1) {
        	Account account = accounts.iterator().next();
        	watch.start();
            authUtilService.validateAccountRead(account.getId());
            watch.stop();
            log.info("Total execution time to check permission for billing account ({}) read in millis: {}", account.getId(), watch.getTotalTimeMillis());
        	return new HashSet<Account>(1) {
				{add(account);}
			};
        }
        // With several matches each account is checked on its own; denied ones are logged and
        // dropped instead of failing the request. Example: three matches with one denied return a
        // set of two.
        final Set<Account> permittedAccounts = accounts.stream().filter(acc -> {
        	StopWatch permissionWatch = new StopWatch();
        	try {
        		permissionWatch.start();
        		authUtilService.validateAccountRead(acc.getId());
        		permissionWatch.stop();
        	} catch (PermissionDeniedException pde) {
        		log.error("Permission denied for Read on account :{} ", acc.getId());
                return false;
            }
        	log.info("Total execution time to check permission for billing account ({}) read in millis: {}", acc.getId(), permissionWatch.getTotalTimeMillis());
            return true;
        }).collect(Collectors.toSet());
        // The request fails only when every matched account was denied.
        if (CollectionUtils.isEmpty(permittedAccounts)) {
            throw new PermissionDeniedException();
        }
        return permittedAccounts;
    }

    @GetMapping(value = "/accounts/{id}")
    public Account getAccount(@PathVariable(name = "id") UUID id) {
        StopWatch watch = new StopWatch();

        watch.start();
        // Runs before the lookup, so a caller without read permission is rejected before it can
        // learn whether the id exists.
        authUtilService.validateAccountRead(id);
        watch.stop();
        log.info("Total execution time to check permission for billing account({}) read in millis: {}", id, watch.getTotalTimeMillis());

        watch = new StopWatch();
        watch.start();
        Account account = accountService.getAccountById(id).orElse(null);
        watch.stop();
        log.info("Total execution time to get billing account by id : {} in millis: {}", id, watch.getTotalTimeMillis());

        // An empty Optional becomes a DataNotFoundException, which the exception advice turns into
        // a 404 response.
        if (account == null) {
            throw new DataNotFoundException(String.format("Unable to find billing account for id : %s", id ));
        }
        return account;
    }

    @PostMapping(value = "/accounts", consumes = "application/json")
    public Account createAccount(@Valid @RequestBody CreateCommand command) {
        StopWatch watch = new StopWatch();

        watch.start();
        authUtilService.validateAccountCreate();
        watch.stop();
        log.info("Total execution time to check permission for billing account create in millis: {}", watch.getTotalTimeMillis());

        watch = new StopWatch();
        watch.start();
        Account account = null;
        // A null attributionId selects the two-argument service call; otherwise the parent id,
        // which may be null, goes to the three-argument overload together with the mode.
        if (command.getAttributionId() == null)
            account = accountService.createAccount(command.getAttributionId(), command.mode);
        else
            account = accountService.createAccount(command.getParentId(), command.getAttributionId(), command.getMode());
        watch.stop();

        // The null check keeps the log line from failing when the service returns no account.
        log.info("Total execution time to create billing account : {} in millis: {}", account != null ? account.getId() : null, watch.getTotalTimeMillis());
        return account;
    }

    @PutMapping(value = "/accounts/{id}")
    public Account updateAccount(@PathVariable(name = "id") UUID id, @Valid @RequestBody UpdateCommand command) {
        StopWatch watch = new StopWatch();

        watch.start();
        authUtilService.validateAccountUpdate(id);
        watch.stop();
        log.info("Total execution time to check permission for billing account({}) update in millis: {}", id, watch.getTotalTimeMillis());

        watch = new StopWatch();
        watch.start();
        Optional<Account> account = accountService.getAccountById(id);
        watch.stop();
        log.info("Total execution time to read billing account : {} in millis: {}", id, watch.getTotalTimeMillis());

        if (account.isEmpty()) {
            // This endpoint raises ResourceNotFoundException from the shared errors package,
            // unlike getAccount, which raises DataNotFoundException.
            throw new ResourceNotFoundException(id);
        }
        if (command == null) {
            // this should not happen if request payload is not missing at all.
            throw new IllegalArgumentException("Invalid account update request");
        }

        watch = new StopWatch();
        watch.start();
        // Each non-null field triggers its own service call, in the order mode, trial expiry,
        // activation, parent. Every call receives the account as first loaded, and the endpoint
        // returns the result of the last call made. Example: a body with only active set to "true"
        // returns the result of setAccountActivation alone, and an empty body returns the loaded
        // account.
        Account updatedAccount = account.get();
        if (command.getBillingMode() != null) {
            updatedAccount = accountService.setBillingMode(account.get(), command.getBillingMode());
        }
        if (command.getTrialExpiresOn() != null) {
            updatedAccount = accountService.setTrialExpiryTime(account.get(), command.getTrialExpiresOn());
        }
        if (command.getActive() != null) {
            // Boolean.valueOf gives true for "true" in any letter case and false for every other
            // string.
            updatedAccount = accountService.setAccountActivation(account.get(), Boolean.valueOf(command.getActive()));
        }
        if (command.getParentId() != null) {
            updatedAccount = accountService.setParentAccountId(account.get(), command.getParentId());
        }
        watch.stop();
        log.info("Total execution time to update billing account : {} in millis: {}", id, watch.getTotalTimeMillis());
        return updatedAccount;
    }

    @Value
    public static class CreateCommand {
        UUID parentId;
        @NotNull
        @Valid
        UUID attributionId;
        @NotNull
        @Valid
        BillingMode mode;
    }

    /**
     * Request body for updates in which every field is optional and a null field leaves that
     * property unchanged; active is a string that is parsed with Boolean.valueOf.
     */
    @Value
    public static class UpdateCommand {
        UUID parentId;
        @Valid
        String active;
        @Valid
        BillingMode billingMode;
        @Valid
        Instant trialExpiresOn;
    }

}
