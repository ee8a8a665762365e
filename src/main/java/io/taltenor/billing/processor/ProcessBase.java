/*
 * Shared base for batch-job processes. It holds the Spring Batch launcher, repository, registry
 * and explorer, and wires them into its own SimpleJobOperator, which is used for restarts.
 * Subclass steps pass values between steps through the job-level execution context. Strings are
 * stored as they are, and any other value is stored as JSON text written by one static
 * ObjectMapper and read back into the requested class. After a run, failStepsWithFailedExitCode
 * marks steps whose exit code is FAILED as failed in the repository. That lets resume, which
 * restarts an execution by id through the operator, run those steps again.
 */
package io.taltenor.billing.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.launch.NoSuchJobExecutionException;
import org.springframework.batch.core.launch.support.SimpleJobOperator;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
public class ProcessBase {

    protected final PlatformTransactionManager transactionManager;
    protected final JobLauncher jobLauncher;
    protected final JobRepository jobRepository;
    protected final JobRegistry jobRegistry;
    protected final SimpleJobOperator jobOperator;
    /**
     * Static, so every subclass instance shares it; the JavaTimeModule registered below lets
     * java.time values such as Instant inside stored objects be written and read back.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    protected final JobExplorer jobExplorer;

    static {
        objectMapper.registerModule(new JavaTimeModule());
    }



    /**
     * The operator is built here rather than injected, and it is given the same launcher,
     * repository, registry and explorer, so restarts find jobs in the registry that subclasses
     * register into.
     */
    public ProcessBase(JobLauncher jobLauncher, JobRepository jobRepository, JobRegistry jobRegistry, JobExplorer jobExplorer ,PlatformTransactionManager transactionManager) {
        this.jobLauncher = jobLauncher;
        this.jobRepository = jobRepository;
        this.jobOperator = new SimpleJobOperator();
        this.jobRegistry = jobRegistry;
        jobOperator.setJobLauncher(jobLauncher);
        jobOperator.setJobRepository(jobRepository);
        jobOperator.setJobRegistry(jobRegistry);
        jobOperator.setJobExplorer(jobExplorer);
        this.transactionManager = transactionManager;
        this.jobExplorer = jobExplorer;
    }

    /**
     * Reads from the job execution's context rather than the step's, so a value set by an earlier
     * step is visible. Returns null when the key is absent or when the stored JSON cannot be
     * mapped to objClass.
     */
    protected <T> T getContextVariable(ChunkContext context, String varName, Class<T> objClass) {
        var varValue = context.getStepContext().getStepExecution().getJobExecution().getExecutionContext().get(varName);

        if(Objects.isNull(varValue)) return null;
        // Strings were stored raw by setContextVariable, so they are cast back without JSON
        // parsing; parsing a plain value such as abc as JSON would fail.
        if(objClass == String.class) return (T) varValue;

        try {
            return objectMapper.readValue(varValue.toString(), objClass);
        } catch (JsonProcessingException e) {
            log.error("Error getting context variable : {} ", varName, e);
            return null;
        }
    }

    /**
     * Same lookup as the ChunkContext overload, for callers that hold the JobExecution directly,
     * such as job listeners.
     */
    protected <T> T getContextVariable(JobExecution jobExecution, String varName, Class<T> objClass) {
        var varValue = jobExecution.getExecutionContext().get(varName);

        if(Objects.isNull(varValue)) return null;
        if(objClass == String.class) return (T) varValue;

        try {
            return objectMapper.readValue(varValue.toString(), objClass);
        } catch (JsonProcessingException e) {
            log.error("Error getting context variable : {} ", varName, e);
            return null;
        }
    }

    /**
     * Non-String values go in as their JSON text, so the context only ever holds strings. Returns
     * false and stores nothing when serialization fails; findContractsStep uses that result to
     * give the step a FAILED exit code.
     */
    protected <T> boolean setContextVariable(ChunkContext context, String varName, T value) {
        try {
            if(value instanceof String ) {
                context.getStepContext().getStepExecution().getJobExecution().getExecutionContext().put(varName, value);
            } else {
                context.getStepContext().getStepExecution().getJobExecution().getExecutionContext().put(varName, objectMapper.writeValueAsString(value));
            }
            return true;
        } catch (JsonProcessingException e) {
            log.error("Error setting context variable : {} ", varName, e);
        }

        return false;
    }

    /**
     * JobExecution counterpart of the ChunkContext overload above, with the same string-or-JSON
     * storage and the same false result on a serialization error.
     */
    protected <T> boolean setContextVariable(JobExecution jobExecution, String varName, T value) {
        try {
            if(value instanceof String ) {
                jobExecution.getExecutionContext().put(varName, value);
            } else {
                jobExecution.getExecutionContext().put(varName, objectMapper.writeValueAsString(value));
            }
            return true;
        } catch (JsonProcessingException e) {
            log.error("Error setting context variable : {} ", varName, e);
        }

        return false;
    }

    /**
     * A step that ends with exit code FAILED keeps the batch status COMPLETED, which a restart of the job skips;
     * mark it FAILED so that the restart runs it again.
     */
    protected void failStepsWithFailedExitCode(JobExecution jobExecution) {
        jobExecution.getStepExecutions().stream()
                .filter(stepExecution -> ExitStatus.FAILED.getExitCode().equals(stepExecution.getExitStatus().getExitCode()))
                .forEach(stepExecution -> {
                    stepExecution.setStatus(BatchStatus.FAILED);
                    // Persisting the changed status is what the restart reads; changing it only in
                    // memory would leave the step COMPLETED in the repository.
                    jobRepository.update(stepExecution);
                });
    }

    /**
     * The returned map holds only referenceId, the id of the new execution created by the restart.
     * Every restart refusal, such as an already complete instance or an unknown execution id, is
     * rethrown as IllegalArgumentException with the same message.
     */
    protected Map<String, String> resume(Long jobExecutionId)  {
        Map<String, String> jobExecInfo = new HashMap<>();

        try {
            Long executionId = jobOperator.restart(jobExecutionId);
            jobExecInfo.put("referenceId", String.valueOf(executionId));
        } catch (JobInstanceAlreadyCompleteException | NoSuchJobExecutionException | NoSuchJobException | JobRestartException | JobParametersInvalidException e) {
            log.error("Unable to restart job", e);
            throw new IllegalArgumentException(e.getMessage());
        }

        log.info("Job Restart Info : {}", jobExecInfo);

        return jobExecInfo;
    }

}
