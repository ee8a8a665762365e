/*
 * Contract for processes that start a batch job for a request, or restart one by execution id.
 */
package io.taltenor.billing.processor;

import java.util.Map;

public interface Process<T> {

    Map<String, String> createAndExecute(T reqParam, boolean asyncProcess);

    Map<String, String> resume(Long jobId);
}
