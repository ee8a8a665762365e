package io.taltenor.billing.util;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

/**
 * Retries a call a given number of times, waiting the given delay before each retry.
 * A retry asked for from inside a call being retried (on the same thread) is not started, so a caller
 * that retries by calling itself is retried only the given number of times.
 */
@Slf4j
public class RetryConfig {

    private static final ThreadLocal<Boolean> RETRYING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private final int attempts;
    private final long delayMs;

    public RetryConfig(final int attempts, final long delayMs) {
        this.attempts = attempts;
        this.delayMs = delayMs;
    }

    public <T> T retry(final Callable<T> call) throws Exception {
        if (RETRYING.get()) {
            return null;
        }
        RETRYING.set(Boolean.TRUE);
        try {
            Exception failure = null;
            for (int attempt = 1; attempt <= attempts; attempt++) {
                Thread.sleep(delayMs);
                try {
                    return call.call();
                } catch (Exception e) {
                    log.warn("Retry {} of {} failed", attempt, attempts, e);
                    failure = e;
                }
            }
            if (failure != null) {
                throw failure;
            }
            return null;
        } finally {
            RETRYING.remove();
        }
    }
}
