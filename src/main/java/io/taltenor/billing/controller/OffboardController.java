/*
 * Handles a PUT that off-boards a billing account. It checks update permission, requires the
 * account to exist and be active, gathers the account's contracts, and starts the off-board
 * process with them. The request thread then waits on the process status poller. On FINISHED it
 * returns the process's own result map; otherwise it returns a fixed failure map. In both cases
 * the HTTP status stays 200, so callers read the outcome from the body.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.process.OffboardProcess;
import io.taltenor.billing.process.OffboardProcess.OffboardContext;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.service.ProcessStatusPollingService;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.tracking.ProcessStepStatus;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Validated
public class OffboardController {

  private final OffboardProcess offboardProcess;
  private final AuthUtilService authUtilService;
  private final AccountService accountService;
  private final ContractService contractService;
  private final ProcessStatusPollingService processStatusPollingService;

  public OffboardController(OffboardProcess offboardProcess, AuthUtilService authUtilService,
      AccountService accountService, ContractService contractService,
      ProcessStatusPollingService processStatusPollingService) {
    this.offboardProcess = offboardProcess;
    this.authUtilService = authUtilService;
    this.accountService = accountService;
    this.contractService = contractService;
    this.processStatusPollingService = processStatusPollingService;
  }

  @PutMapping("/off-boarding/{billingAccountId}")
  @ResponseStatus(HttpStatus.OK)
  public Map<String, String> offboard(@PathVariable(value = "billingAccountId")
      @NonNull UUID billingAccountId,
      @RequestParam (value = "attemptRun", required = false) @Deprecated Boolean attemptRun) {

    // Authorization is checked on the path id before the account is loaded.
    authUtilService.validateAccountUpdate(billingAccountId);

    Optional<Account> billingAccount = accountService.getAccountById(billingAccountId);

    // An absent account and an inactive one both end in the same IllegalArgumentException.
    Account account = billingAccount.filter(Account::isActive)
        .orElseThrow(() -> new IllegalArgumentException(String.format("Billing account : %s not found or not active",
            billingAccountId)));

    // true is passed as findContract's second argument. A null or empty result stops the request,
    // because CollectionUtils.isEmpty treats both as empty.
    Set<Contract> contracts = contractService.findContract(account.getId(), true);
    if (CollectionUtils.isEmpty(contracts)) {
      throw new IllegalArgumentException(
          String.format("Contracts not found for account : %s", billingAccountId));
    }

    // contractType carries the account's billing mode as its enum constant name.
    OffboardContext offboardContext = OffboardContext.builder()
        .contracts(contracts)
        .accountId(billingAccountId)
        .contractType(account.getBillingMode()
            .name())
        .build();

    // offboardCustomer returns a result that carries a process id; the response map is taken from
    // that result only after polling ends.
    Map<String, String> processResponse =
        getProcessResponse(offboardProcess.offboardCustomer(offboardContext));

    log.info("Off-board process for billing account : {} execution info : {}", billingAccountId, processResponse);

    return processResponse;
  }

  private Map<String, String> getProcessResponse(ProcessResult<Map<String, String>> processResult) {
    try {
      // get() blocks this request thread until the poller yields a status, and any status other
      // than FINISHED counts as a failure.
      ProcessStepStatus processStepStatus =
          processStatusPollingService.waitForProcessStatus(processResult.getProcessId()).get();
      if (processStepStatus == ProcessStepStatus.FINISHED) {
        log.info("Customer off-boarded Successfully");
        return processResult.getValue();
      } else {
        log.warn("Customer off-board failed");
        return getErrorMessage();
      }
    } catch (InterruptedException e) {
      // Restore the interrupted status
      Thread.currentThread()
          .interrupt();
      log.warn("InterruptedException while offboarding customer", e);
      return getErrorMessage();
    } catch (Exception e) {
      log.warn("Exception while offboarding customer", e);
      return getErrorMessage();
    }
  }

  /**
   * The failure map is fixed for every kind of failure, so the cause shows only in the logs.
   */
  private Map<String, String> getErrorMessage() {
    return Map.of("status", "FAILED",
        "errorMsg", "Failed to off-board customer");
  }
}
