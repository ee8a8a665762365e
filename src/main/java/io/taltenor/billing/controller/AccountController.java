/*
 * Exposes REST endpoints to list, read, create and update billing accounts, handing all data
 * access to AccountService. The auth annotations on the read, update and list parameters enforce
 * access there, while creation checks the current AuthorizationContext against the injected
 * domain's id. Each handler times its phases with a fresh StopWatch and logs the elapsed
 * milliseconds. The nested command classes are the validated JSON bodies for create and update.
 */
package io.taltenor.billing.controller;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.annotation.AuthRead;
import io.taltenor.auth.clientv2.annotation.AuthUpdate;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.account.FindAccount;
import io.taltenor.billing.util.DataNotFoundException;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.util.StopWatch;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@Slf4j
public class AccountController {
    private final AccountService accountService;
    /**
     * Only its id is used, as the root of the resource path for the create permission check.
     */
    private final Domain domain;

    @Autowired
    public AccountController(final AccountService accountService, Domain domain) {
        this.accountService = accountService;
        this.domain = domain;
    }

    /**
     * Builds the validated query from request parameters and passes it, with the caller's resolved
     * auth constraints, to the service; the resulting set is returned as is and may be empty.
     */
    @GetMapping("/accounts")
    public Set<Account> findAccounts(@Valid final FindAccount.BeanBuilder findBuilder,
            @AuthRead(on = Account.class) final WhereClause authConstraints) {
        StopWatch watch;
        watch = new StopWatch();
        watch.start();
        Set<Account> accounts = accountService.findAccounts(findBuilder.build(), authConstraints);
        watch.stop();
        log.info("Total execution time to find billing accounts in millis: {}", watch.getTotalTimeMillis());
        return accounts;
    }

    @GetMapping("/accounts/{id}")
    public Account getAccount(
            @AuthRead(on = Account.class) @PathVariable("id") final UUID id // must pass auth-read check on account
    ) {
        StopWatch watch;
        watch = new StopWatch();
        watch.start();
        // An empty Optional becomes null so the timing is logged first and the check below then
        // throws DataNotFoundException.
        Account account = accountService.getAccountById(id).orElse(null);
        watch.stop();
        log.info("Total execution time to get billing account by id : {} in millis: {}", id,
                watch.getTotalTimeMillis());
        if (account == null) {
            throw new DataNotFoundException(String.format("Unable to find billing account for id : %s", id));
        }
        return account;
    }

    /**
     * Throws PermissionDeniedException before anything is created when there is no authorization
     * context or it does not grant account create at the domain's root path.
     */
    @PostMapping(
            value = "/accounts",
            consumes = {MediaType.APPLICATION_JSON_VALUE})
    public Account createAccount(@Valid @RequestBody final AccountController.CreateCommand command) {
        StopWatch watch;
        watch = new StopWatch();
        watch.start();
        //Check if the user has permission to perform account:create under the domain
        Optional.ofNullable(AuthorizationContext.getContext())
                .filter(context -> context.isAuthorized("io.taltenor.billing",
                        "account", "create", ResourceIdPath.empty(domain.getId())))
                .orElseThrow(PermissionDeniedException::new);
        watch.stop();
        log.info("Total execution time to check permission for billing account create in millis: {}", watch.getTotalTimeMillis());
        // A new watch keeps the create timing separate, because restarting the old one would add
        // the permission-check time to its total.
        watch = new StopWatch();
        watch.start();
        Account account;
        // Without a parent id the two-argument overload is used; otherwise the parent id is passed
        // along with attribution id and mode.
        if(command.getParentId() == null){
            account = accountService.createAccount(
                    command.getAttributionId(),
                    command.mode);
        }else {
            account = accountService.createAccount(
                    command.getParentId(),
                    command.getAttributionId(),
                    command.getMode());
        }
        watch.stop();
        // The id is logged as null when the service returns no account.
        log.info("Total execution time to create billing account : {} in millis: {}", account != null ? account.getId() : null, watch.getTotalTimeMillis());
        return account;
    }

    @PutMapping(
            value = "/accounts/{id}")
    public Account updateAccount(
            @AuthUpdate(on = Account.class) @PathVariable("id") final UUID id,
            @Valid @RequestBody final AccountController.UpdateCommand command) {

        StopWatch watch;
        watch = new StopWatch();
        watch.start();
        // An unknown id raises ResourceNotFoundException before any field is applied.
        final Account account = accountService.getAccountById(id).orElseThrow(() -> new ResourceNotFoundException(id));
        watch.stop();
        log.info("Total execution time to read billing account : {} in millis: {}", id, watch.getTotalTimeMillis());

        watch = new StopWatch();
        watch.start();
        // Each setter receives the originally loaded account, not the previous result, and
        // updatedAccount ends as the return of the last setter that ran; for example, a body with
        // billingMode and active returns what setAccountActivation produced. With no fields set,
        // the loaded account is returned unchanged.
        Account updatedAccount = account;
        if (command.getBillingMode() != null) {
            updatedAccount = accountService.setBillingMode(account, command.getBillingMode());
        }
        if (command.getTrialExpiresOn() != null) {
            updatedAccount = accountService.setTrialExpiryTime(account, command.getTrialExpiresOn());
        }
        if (command.getActive() != null) {
            // active is a String, and Boolean.valueOf yields true only for "true" ignoring case,
            // so "TRUE" activates while "yes" or "1" deactivates.
            updatedAccount = accountService.setAccountActivation(account, Boolean.valueOf(command.getActive()));
        }
        if (command.getParentId() != null) {
            updatedAccount = accountService.setParentAccountId(account, command.getParentId());
        }
        watch.stop();
        log.info("Total execution time to update billing account : {} in millis: {}", id, watch.getTotalTimeMillis());
        return updatedAccount;
    }

    /**
     * attributionId and mode must be present; parentId may be left out to use the overload without
     * a parent.
     */
    @Value
    public static class CreateCommand {
        private final UUID parentId;
        @Valid
        @NotNull
        private final UUID attributionId;
        @Valid
        @NotNull
        private final BillingMode mode;
    }

    /**
     * Every field is optional, and a null field leaves that attribute untouched in updateAccount.
     */
    @Value
    public static class UpdateCommand {
        private final UUID parentId;
        @Valid
        private final String active;
        @Valid
        private final BillingMode billingMode;
        @Valid
        private final Instant trialExpiresOn;
    }
}
