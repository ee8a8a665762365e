// Stand-in replacement for the maker's io.taltenor.processing library: only what the billing service calls.
package io.taltenor.processing.tracking;

/**
 * The status of a process.
 */
public enum ProcessStepStatus {
    RUNNING,
    FINISHED,
    ERROR
}
