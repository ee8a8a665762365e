// Stand-in replacement for the maker's io.taltenor.processing library: only what the billing service calls.
package io.taltenor.processing.tracking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the status of each process by its id, in memory.
 */
public class ProcessTracker {
    private final Map<UUID, ProcessStepStatus> statuses = new ConcurrentHashMap<>();

    public void setStatus(UUID processId, ProcessStepStatus status) {
        statuses.put(processId, status);
    }

    public boolean isFinished(UUID processId) {
        return statuses.get(processId) == ProcessStepStatus.FINISHED;
    }

    public boolean isError(UUID processId) {
        return statuses.get(processId) == ProcessStepStatus.ERROR;
    }
}
