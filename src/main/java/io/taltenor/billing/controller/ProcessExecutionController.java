/*
 * Serves read-only HTTP endpoints that report the status and steps of Spring Batch job executions
 * for five named billing processes, each scoped to one billing account. Every endpoint runs an
 * account read check and then hands off to one shared helper. The helper loads the execution
 * through JobExplorer, confirms that the job name matches the route's process, and confirms that
 * the execution belongs to the requested account. It then copies the result into the
 * ProcessExecution and StepExecution value objects. The owning account comes from the
 * "billingAccountId" job parameter, or else from an "account" JSON entry in the execution context,
 * read with the shared static ObjectMapper.
 */
package io.taltenor.billing.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.DataNotFoundException;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
@RequestMapping(value = "/process-executions")
public class ProcessExecutionController {

    /**
     * Shared by all instances and configured once in the static block below, before any request
     * can use it.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final JobExplorer jobExplorer;
    private final AuthUtilService authUtilService;

    static {
        // Lets java.time values in execution-context JSON be deserialized by getContextVariable.
        objectMapper.registerModule(new JavaTimeModule());
    }

    @Autowired
    public ProcessExecutionController(JobExplorer jobExplorer, AuthUtilService authUtilService) {
        this.jobExplorer = jobExplorer;
        this.authUtilService = authUtilService;
    }

    /**
     * The five handlers differ only in URL path and in the process-name string, which must equal
     * the Spring Batch job name for the lookup to succeed.
     */
    @GetMapping(value = "/off-boarding/{id}")
    public ProcessExecution getOffboardingProcessExecutionDetails(@PathVariable("id") @NotNull Long executionId,
                                                                  @NotNull @RequestParam("billingAccountId") UUID billingAccountId) {
        // The access check on the requested account runs before any execution data is loaded.
        authUtilService.validateAccountRead(billingAccountId);
        return getProcessExecution("off-boarding", executionId, billingAccountId);
    }

    @GetMapping(value = "/on-boarding/{id}")
    public ProcessExecution getOnboardingProcessExecutionDetails(@PathVariable("id") @NotNull Long executionId,
                                                                 @NotNull @RequestParam("billingAccountId") UUID billingAccountId) {
        authUtilService.validateAccountRead(billingAccountId);
        return getProcessExecution("on-boarding", executionId, billingAccountId);
    }

    @GetMapping(value = "/self-service-subscription-upgrade/{id}")
    public ProcessExecution getSelfServiceSubscriptionUpgradeProcessExecDetails(@PathVariable("id") @NotNull Long executionId,
                                                                                @NotNull @RequestParam("billingAccountId") UUID billingAccountId) {
        authUtilService.validateAccountRead(billingAccountId);
        return getProcessExecution("self-service-subscription-upgrade", executionId, billingAccountId);
    }

    @GetMapping(value = "/self-service-enterprise-subscription-upgrade/{id}")
    public ProcessExecution getSelfServiceSubscriptionUpgradeEnterpriseProcessExecDetails(@PathVariable("id") @NotNull Long executionId,
                                                                                          @NotNull @RequestParam("billingAccountId") UUID billingAccountId) {
        authUtilService.validateAccountRead(billingAccountId);
        return getProcessExecution("self-service-enterprise-subscription-upgrade", executionId, billingAccountId);
    }

    @GetMapping(value = "/enterprise-overage-invoicing/{id}")
    public ProcessExecution getOverageInvoicingProcessExecutionDetails(@PathVariable("id") @NotNull Long executionId,
                                                                       @NotNull @RequestParam("billingAccountId") UUID billingAccountId) {
        authUtilService.validateAccountRead(billingAccountId);
        return getProcessExecution("enterprise-overage-invoicing", executionId, billingAccountId);
    }

    /**
     * Checks run in a fixed order: unknown id gives DataNotFoundException, then a job-name
     * mismatch, then an account mismatch, both as IllegalArgumentException.
     */
    private ProcessExecution getProcessExecution(String processName, Long executionId, UUID billingAccountId) {
        JobExecution jobExecution = jobExplorer.getJobExecution(executionId);
        if (jobExecution == null) {
            throw new DataNotFoundException(String.format("Process execution info not found for id : %s ", executionId));
        }
        // For example, if execution 42 belongs to "on-boarding", a request to /off-boarding/42
        // fails here before any account comparison.
        if (!processName.equals(jobExecution.getJobInstance().getJobName())) {
            throw new IllegalArgumentException(String.format("Process execution id : %s does not map to a valid billing %s process", executionId, processName));
        }

        // Runs only after the name check, so the account is resolved only for executions of the
        // expected process.
        validateBillingAccount(processName, executionId, billingAccountId, jobExecution);

        // Steps are mapped and then sorted by start time, oldest first; steps with no start time
        // go last through nullsLast.
        return new ProcessExecution(jobExecution.getId(), jobExecution.getJobInstance().getJobName(),
                jobExecution.getCreateTime(), jobExecution.getStartTime(), jobExecution.getEndTime(),
                jobExecution.getStatus().toString(), jobExecution.getExitStatus().getExitCode(),
                jobExecution.getStepExecutions().stream()
                        .map(stepExecution -> new StepExecution(stepExecution.getStepName(), stepExecution.getStartTime(), stepExecution.getEndTime(),
                                stepExecution.getStatus().toString(), stepExecution.getExitStatus().getExitCode(),
                                StringUtils.isNotEmpty(stepExecution.getExitStatus().getExitDescription()) ?
                                        stepExecution.getExitStatus().getExitDescription() : null))
                        .sorted(Comparator.comparing(StepExecution::getStepStartTime, Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList()));
    }

    /**
     * Resolves the execution's owning account as a string and rejects the request unless it equals
     * the requested UUID's string form.
     */
    private void validateBillingAccount(String processName, Long executionId, UUID billingAccountId, JobExecution jobExecution) {
        String billingAccountIdProcessParam = jobExecution.getJobParameters().getString("billingAccountId");
        if (StringUtils.isEmpty(billingAccountIdProcessParam)) {
            // fall back to the account stored in the execution context
            Account billingAccount = this.getContextVariable(jobExecution, "account", Account.class);
            // If the context has no account or it fails to parse, the id stays empty, and the
            // comparison below rejects the request.
            if (billingAccount != null) {
                billingAccountIdProcessParam = billingAccount.getId().toString();
            }
        }

        if (!billingAccountId.toString().equals(billingAccountIdProcessParam)) {
            throw new IllegalArgumentException(String.format("Billing account id : %s does not map to %s process execution id : %s", billingAccountId, processName, executionId));
        }
    }

    /**
     * Converts the stored context value to a string and parses it as JSON into valueType. A parse
     * failure is logged and turned into null instead of being thrown, so callers must handle null.
     */
    private <T> T getContextVariable(JobExecution jobExecution, String name, Class<T> valueType) {
        Object value = jobExecution.getExecutionContext().get(name);
        if (value == null) {
            return null;
        }

        try {
            return objectMapper.readValue(value.toString(), valueType);
        } catch (JsonProcessingException e) {
            log.error("Error getting context variable : {} ", name, e);
        }
        return null;
    }

    /**
     * NON_NULL leaves out fields such as processEndTime while a job has not finished.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Value
    public static class ProcessExecution {
        private Long processId;
        private String processName;
        private LocalDateTime processCreateTime;
        private LocalDateTime processStartTime;
        private LocalDateTime processEndTime;
        private String processStatus;
        private String processExitCode;
        private List<StepExecution> stepExecutions;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Value
    private static class StepExecution {
        private String stepName;
        private LocalDateTime stepStartTime;
        private LocalDateTime stepEndTime;
        private String stepStatus;
        private String stepExitCode;
        private String stepExitMsg;
    }
}
