/*
 * Polls the process tracker on an async thread until the given process reports finished or error,
 * or until the configured wait budget runs out, returning the outcome as an already-completed
 * future. Timeouts, interrupts and tracker failures all yield ERROR, so callers only ever see
 * FINISHED or ERROR.
 */
package io.taltenor.billing.service;

import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProcessStatusPollingService {

    private static final String ERROR_MESSAGE = "Error while waiting for process to finish";

    private final ProcessTracker processTracker;

    @Value("${process.status.polling.max-wait-time-in-ms:10000}")
    private int maxWaitTimeMillis;

    @Value("${process.status.polling.interval-in-ms:500}")
    private int pollingIntervalTimeMillis;

    public ProcessStatusPollingService(ProcessTracker processTracker) {
        this.processTracker = processTracker;
    }

    @Async
    public CompletableFuture<ProcessStepStatus> waitForProcessStatus(UUID processId) {
        int waitTimeInMillis = 0;
        try {
            while (waitTimeInMillis < maxWaitTimeMillis) {
                // Finished is checked first, so a process flagged both finished and in error
                // reports FINISHED.
                if (processTracker.isFinished(processId)) {
                    return CompletableFuture.completedFuture(ProcessStepStatus.FINISHED);
                }
                if (processTracker.isError(processId)) {
                    return CompletableFuture.completedFuture(ProcessStepStatus.ERROR);
                }
                Thread.sleep(pollingIntervalTimeMillis);
                // Counting at least 1 ms per round stops a zero interval from looping forever;
                // with the defaults of 500 and 10000 the tracker is checked 20 times before timing
                // out. Only sleep time counts, not time spent in tracker calls.
                waitTimeInMillis += Math.max(1, pollingIntervalTimeMillis);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared when sleep threw.
            Thread.currentThread().interrupt();
            log.warn(ERROR_MESSAGE, e);
            return CompletableFuture.completedFuture(ProcessStepStatus.ERROR);
        } catch (Exception e) {
            log.warn(ERROR_MESSAGE, e);
            Thread.currentThread().interrupt();
            return CompletableFuture.completedFuture(ProcessStepStatus.ERROR);
        }

        // Timed out before the process finished; report an error
        return CompletableFuture.completedFuture(ProcessStepStatus.ERROR);
    }

}
