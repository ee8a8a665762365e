/*
 * Offboards a billing customer as a chain of steps linked by @Next. offboardCustomer deactivates
 * the account and stores its billing mode name in the shared OffboardContext. deleteContracts fans
 * the context's contract IDs out in parallel, deleteContract runs one DeleteContractProcess
 * subprocess per ID, and finish logs completion. handleException, marked as the exception handler,
 * logs the exception and returns a failed result.
 */
package io.taltenor.billing.process;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Process("Offboard Customer Process")
public class OffboardProcess {

    private final AccountService accountService;
    private final ContractService contractService;
    private final DeleteContractProcess deleteContractProcess;

    public OffboardProcess(AccountService accountService, ContractService contractService, DeleteContractProcess deleteContractProcess) {
        this.accountService = accountService;
        this.contractService = contractService;
        this.deleteContractProcess = deleteContractProcess;
    }

    @Step("De-activate Account")
    @Next("deleteContracts")
    public ProcessResult<Map<String, String>> offboardCustomer(OffboardContext context) {
        log.info(String.format("Customer ofboard statrted for the account: %s", context.getAccountId()));
        Map<String, String> processInfo = new HashMap<>();
        // orElseThrow() with no supplier throws NoSuchElementException when no account matches, so
        // deactivation only runs for an existing account.
        Account account = accountService.getAccountById(context.getAccountId()).orElseThrow();
        //Deactivate the account
        accountService.setAccountActivation(account,false);
        processInfo.put("status", "COMPLETED");
        processInfo.put("billingAccountId", context.getAccountId().toString());
        // This must happen here, in the first step, because deleteContract later reads
        // contractType for every subprocess. name() gives the enum constant's declared identifier
        // as the string.
        context.setContractType(account.getBillingMode().name());
        log.debug(String.format("Customer account : %s de-activated successfully", context.getAccountId()));
        return ProcessResult.value(processInfo).success();
    }

    @Step("Delete All Contracts")
    @Next("deleteContract")
    private ProcessResult<UUID> deleteContracts(OffboardContext context) {
        // The IDs come from the contracts already held in the context; this step does not query
        // the contract service for them.
        List<UUID> contractIds = context.contracts.stream().map(contract -> contract.getId()).collect(Collectors.toList());
        return ProcessResult.parallel(contractIds).build();
    }

    @Step("Delete Contract")
    @Next("finish")
    private ProcessResult<UUID> deleteContract(@CollectionArg UUID contractId, OffboardContext context) {
        // The lookup confirms each contract exists before a subprocess starts. If it is missing,
        // the exception names the account ID, not the contract ID.
        Contract contract = contractService.getContractById(contractId)
                .orElseThrow(()-> new IllegalArgumentException(String.format("Contract not found for the Customer account: %s", context.accountId)));

        // The lambda captures the looked-up contract and the contractType set by the first step,
        // so every subprocess deletes with the account's billing mode.
        return ProcessResult.subprocess(() -> deleteContractProcess.deleteContract(contract.getId(), context.contractType)).build();
    }

    @Step("Finish")
    private ProcessResult<Void> finish(OffboardContext context) {
        log.info(String.format("Customer account: %s offboarded successfully", context.getAccountId()));
        return ProcessResult.success();
    }

    @ExceptionHandler
    private ProcessResult<Void> handleException(Exception e, OffboardProcess.OffboardContext context) {
        // Passing e as the last argument lets SLF4J log its stack trace after filling the
        // placeholder.
        log.warn("Customer off-boarding failed with the exception {}", e);
        return ProcessResult.fail();
    }

    @Builder
    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    @JsonDeserialize(builder = OffboardProcess.OffboardContext.OffboardContextBuilder.class)
    public static class OffboardContext {
        UUID accountId;
        Set<Contract> contracts;

        /**
         * Null until offboardCustomer copies the account's billing mode into it.
         */
        String contractType;

        // Lombok completes this builder; declared here for Jackson's builder settings
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class OffboardContextBuilder {
        }
    }
}
