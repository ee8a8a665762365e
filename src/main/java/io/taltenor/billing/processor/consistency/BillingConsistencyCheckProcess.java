/*
 * Walks all billing accounts page by page, active ones first and then inactive ones, and compares
 * each account with its active contracts. It logs one warning per disagreement and a final count.
 * Only accounts created no later than the check time are examined; accounts with no creation time
 * are always examined. findDisagreements returns the messages for one account, and execute counts
 * that account as inconsistent once, however many messages it has.
 */
package io.taltenor.billing.processor.consistency;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Checks every billing account against its contracts and logs each disagreement; it changes nothing.
 * <ul>
 *     <li>active state: an active account has an active contract, an inactive account has none</li>
 *     <li>billing mode and provider: the active contracts of the account come from the provider of its billing mode</li>
 * </ul>
 */
@Slf4j
@Component
public class BillingConsistencyCheckProcess {

    /**
     * Accounts are fetched 20 at a time, and each checked account then costs one contract lookup.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Allowed contract providers for each billing mode. A billing mode missing here maps to no
     * providers, so every active contract of such an account is reported.
     */
    private static final Map<BillingMode, Set<Provider>> PROVIDERS_BY_BILLING_MODE = Map.of(
            BillingMode.SelfService, Set.of(Provider.CHARGEBEE),
            BillingMode.Enterprise, Set.of(Provider.CHARGEBEE, Provider.SUITEBILLING),
            BillingMode.Trial, Set.of(Provider.TALTENOR_INTERNAL));

    private final AccountService accountService;
    private final ContractService contractService;

    public BillingConsistencyCheckProcess(AccountService accountService, ContractService contractService) {
        this.accountService = accountService;
        this.contractService = contractService;
    }

    /**
     * @param checkTime accounts created after this time are left out (they may still be on-boarding)
     */
    public void execute(Instant checkTime) {
        log.info("Billing account consistency check started for accounts created before {}", checkTime);
        int checkedAccounts = 0;
        int inconsistentAccounts = 0;
        // active accounts first, then the inactive ones
        for (boolean active : List.of(true, false)) {
            int page = 0;
            Page<Account> accounts;
            // The do-while always fetches page 0 and stops after the last page. With 45 active
            // accounts it reads pages 0, 1 and 2, holding 20, 20 and 5 accounts.
            do {
                accounts = accountService.listAccounts(active, PageRequest.of(page, PAGE_SIZE));
                for (Account account : accounts) {
                    // An account created exactly at checkTime is still checked, because isAfter is
                    // strict.
                    if (account.getCreatedAt() != null && account.getCreatedAt().isAfter(checkTime)) {
                        continue;
                    }
                    checkedAccounts++;
                    List<String> disagreements = findDisagreements(account);
                    if (!disagreements.isEmpty()) {
                        inconsistentAccounts++;
                        disagreements.forEach(disagreement ->
                                log.warn("Billing consistency check: billing account : {} (billing mode : {}, active : {}) {}",
                                        account.getId(), account.getBillingMode(), account.isActive(), disagreement));
                    }
                }
                page++;
            } while (!accounts.isLast());
        }
        log.info("Billing account consistency check completed: {} billing accounts checked, {} with disagreements", checkedAccounts, inconsistentAccounts);
    }

    /**
     * Returns an empty list when the account agrees with its contracts. The three cases exclude
     * each other: an inactive account is never checked for providers, and an active account
     * without contracts gets exactly one message.
     */
    private List<String> findDisagreements(Account account) {
        List<String> disagreements = new ArrayList<>();
        Set<Contract> activeContracts = contractService.findContract(account.getId(), true);

        // For an inactive account, each active contract is one disagreement; two active contracts
        // give two messages.
        if (!account.isActive()) {
            activeContracts.forEach(contract ->
                    disagreements.add(String.format("is inactive but has the active contract : %s (provider : %s, status : %s)",
                            contract.getId(), contract.getProvider(), contract.getStatus())));
            return disagreements;
        }

        if (activeContracts.isEmpty()) {
            disagreements.add("is active but has no active contract");
            return disagreements;
        }

        // For example, an Enterprise account with one CHARGEBEE and one TALTENOR_INTERNAL active
        // contract yields one message, for the TALTENOR_INTERNAL contract.
        Set<Provider> expectedProviders = PROVIDERS_BY_BILLING_MODE.getOrDefault(account.getBillingMode(), Set.of());
        activeContracts.stream()
                .filter(contract -> !expectedProviders.contains(contract.getProvider()))
                .forEach(contract -> disagreements.add(String.format("has the active contract : %s with provider : %s, expected one of %s for its billing mode",
                        contract.getId(), contract.getProvider(), expectedProviders)));
        return disagreements;
    }
}
