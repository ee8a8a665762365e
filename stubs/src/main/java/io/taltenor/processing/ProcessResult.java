// Stand-in replacement for the maker's io.taltenor.processing library: only what the billing service calls.
package io.taltenor.processing;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * What a step returns: success (with an optional value), skipped, fail, a collection whose elements the next step takes one by one
 * ({@link #parallel}), or the result of a child process ({@link #subprocess}). The result of an entry step carries the id of the
 * process it started.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class ProcessResult<T> {
    enum Outcome {
        SUCCESS,
        SKIPPED,
        FAIL,
        PARALLEL,
        SUBPROCESS
    }

    @Getter(AccessLevel.PACKAGE)
    private final Outcome outcome;
    private final T value;
    @Getter(AccessLevel.PACKAGE)
    private final Collection<?> elements;
    private final UUID processId;

    public static <T> ProcessResult<T> success() {
        return new ProcessResult<>(Outcome.SUCCESS, null, null, null);
    }

    public static <T> ProcessResult<T> skipped() {
        return new ProcessResult<>(Outcome.SKIPPED, null, null, null);
    }

    public static <T> ProcessResult<T> fail() {
        return new ProcessResult<>(Outcome.FAIL, null, null, null);
    }

    public static <T> ValueBuilder<T> value(T value) {
        return new ValueBuilder<>(value);
    }

    public static <T> ParallelBuilder<T> parallel(Collection<T> elements) {
        return new ParallelBuilder<>(elements);
    }

    /**
     * The supplier starts a child process (it calls the entry step of another process); {@link SubprocessBuilder#build()} runs it.
     */
    public static SubprocessBuilder subprocess(Supplier<? extends ProcessResult<?>> childProcess) {
        return new SubprocessBuilder(childProcess);
    }

    ProcessResult<T> withProcessId(UUID id) {
        return new ProcessResult<>(outcome, value, elements, id);
    }

    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class ValueBuilder<T> {
        private final T value;

        public ProcessResult<T> success() {
            return new ProcessResult<>(Outcome.SUCCESS, value, null, null);
        }
    }

    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class ParallelBuilder<T> {
        private final Collection<T> elements;

        public ProcessResult<T> build() {
            return new ProcessResult<>(Outcome.PARALLEL, null, elements, null);
        }
    }

    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class SubprocessBuilder {
        private final Supplier<? extends ProcessResult<?>> childProcess;

        /**
         * Runs the child process and hands back the result of its entry step: its value and the child's process id.
         */
        @SuppressWarnings("unchecked")
        public <T> ProcessResult<T> build() {
            final ProcessResult<?> child = childProcess.get();
            return new ProcessResult<>(Outcome.SUBPROCESS, (T) child.getValue(), null, child.getProcessId());
        }
    }
}
