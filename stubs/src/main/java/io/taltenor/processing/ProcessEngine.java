// Stand-in replacement for the maker's io.taltenor.processing library: only what the billing service calls.
package io.taltenor.processing;

import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Runs processes. The entry step runs in the caller's thread and its result goes back to the caller with the process id; the
 * following steps run on the engine's executor, in order:
 * <ul>
 * <li>success or skipped: the {@link Next} step follows; a step without one finishes the process;</li>
 * <li>parallel: the next step runs once per element (into its {@link CollectionArg} parameter), then its own next step once;</li>
 * <li>subprocess: the child process has run to its end; its error is the error of this step;</li>
 * <li>fail, a subprocess that ended in error, or an exception: the {@link ExceptionHandler} gets the exception (for a failed step, an
 * {@link IllegalStateException} naming it) and the process ends in error.</li>
 * </ul>
 * Every step gets the entry arguments its parameters match by type. A process started by a step of another process (a
 * subprocess) runs whole in that step's thread, so its parent sees how it ended.
 */
@Slf4j
public class ProcessEngine implements DisposableBean {
    private static final ThreadLocal<UUID> RUNNING_PROCESS = new ThreadLocal<>();

    private final ProcessTracker processTracker;
    private final ExecutorService executor = Executors.newCachedThreadPool(new CustomizableThreadFactory("process-"));

    public ProcessEngine(ProcessTracker processTracker) {
        this.processTracker = processTracker;
    }

    /**
     * Starts a process of the target bean at its entry step, with the entry arguments.
     */
    public Object start(Object target, Method entry, Object[] arguments) {
        final ProcessRun run = new ProcessRun(target, entry, arguments);
        final boolean subprocess = RUNNING_PROCESS.get() != null;
        processTracker.setStatus(run.id, ProcessStepStatus.RUNNING);
        log.info("Process '{}' {} started", run.name, run.id);

        final ProcessResult<?> result = run.invoke(entry, null);
        if (subprocess) {
            run.complete(entry, result);
        } else {
            executor.execute(() -> run.complete(entry, result));
        }
        if (entry.getReturnType() == void.class) {
            return null;
        }
        return (result == null ? ProcessResult.fail() : result).withProcessId(run.id);
    }

    @Override
    public void destroy() {
        executor.shutdown();
    }

    private final class ProcessRun {
        private final UUID id = UUID.randomUUID();
        private final Object target;
        private final Class<?> type;
        private final String name;
        private final Class<?>[] argumentTypes;
        private final Object[] arguments;

        private ProcessRun(Object target, Method entry, Object[] arguments) {
            this.target = target;
            this.type = ClassUtils.getUserClass(target);
            this.name = type.getAnnotation(Process.class).value();
            this.argumentTypes = entry.getParameterTypes();
            this.arguments = arguments;
        }

        private void complete(Method entry, ProcessResult<?> result) {
            boolean finished;
            try {
                finished = follow(entry, result);
            } catch (RuntimeException e) {
                log.error("Process '{}' {} could not go on", name, id, e);
                finished = false;
            }
            processTracker.setStatus(id, finished ? ProcessStepStatus.FINISHED : ProcessStepStatus.ERROR);
            log.info("Process '{}' {} {}", name, id, finished ? "finished" : "ended in error");
        }

        /**
         * Follows the steps after the given one; true when the last step is reached without error.
         */
        private boolean follow(Method step, ProcessResult<?> result) {
            while (succeeded(result)) {
                final Method next = next(step);
                if (next == null) {
                    return true;
                }
                if (result.getOutcome() == ProcessResult.Outcome.PARALLEL) {
                    boolean succeeded = true;
                    for (Object element : result.getElements()) {
                        succeeded &= succeeded(invoke(next, element));
                    }
                    if (!succeeded) {
                        return false;
                    }
                    result = ProcessResult.success();
                } else {
                    result = invoke(next, null);
                }
                step = next;
            }
            return false;
        }

        private boolean succeeded(ProcessResult<?> result) {
            return result != null && result.getOutcome() != ProcessResult.Outcome.FAIL
                    && !(result.getOutcome() == ProcessResult.Outcome.SUBPROCESS && processTracker.isError(result.getProcessId()));
        }

        /**
         * Runs a step; null when it threw. The exception handler has had the exception, or the failure of the step.
         */
        private ProcessResult<?> invoke(Method step, Object element) {
            final UUID parent = RUNNING_PROCESS.get();
            RUNNING_PROCESS.set(id);
            try {
                log.debug("Process '{}' {}: step '{}'", name, id, step.getAnnotation(Step.class).value());
                final Object result = call(step, arguments(step, element, null));
                final ProcessResult<?> processResult = result instanceof ProcessResult<?> stepResult ? stepResult : ProcessResult.success();
                if (!succeeded(processResult)) {
                    handleException(new IllegalStateException("Step '" + step.getAnnotation(Step.class).value() + "' failed"));
                }
                return processResult;
            } catch (InvocationTargetException e) {
                handleException(e.getTargetException());
                return null;
            } finally {
                if (parent == null) {
                    RUNNING_PROCESS.remove();
                } else {
                    RUNNING_PROCESS.set(parent);
                }
            }
        }

        private void handleException(Throwable exception) {
            log.warn("Process '{}' {}: a step failed", name, id, exception);
            final Optional<Method> handler = Arrays.stream(type.getDeclaredMethods())
                    .filter(method -> method.isAnnotationPresent(ExceptionHandler.class))
                    .findFirst();
            if (handler.isPresent()) {
                try {
                    call(handler.get(), arguments(handler.get(), null, exception));
                } catch (InvocationTargetException e) {
                    log.warn("Process '{}' {}: the exception handler failed", name, id, e.getTargetException());
                }
            }
        }

        private Object call(Method method, Object[] methodArguments) throws InvocationTargetException {
            ReflectionUtils.makeAccessible(method);
            try {
                return method.invoke(target, methodArguments);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private Method next(Method step) {
            final Next next = step.getAnnotation(Next.class);
            if (next == null) {
                return null;
            }
            return Arrays.stream(type.getDeclaredMethods())
                    .filter(method -> method.getName().equals(next.value()) && method.isAnnotationPresent(Step.class))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No step " + next.value() + " in process " + type.getName()));
        }

        /**
         * The arguments of a step or exception handler: the collection element into the {@link CollectionArg} parameter, the
         * exception into the handler's first parameter, and the entry arguments matched by type into the others.
         */
        private Object[] arguments(Method method, Object element, Throwable exception) {
            final Parameter[] parameters = method.getParameters();
            final Object[] values = new Object[parameters.length];
            final boolean[] taken = new boolean[arguments.length];
            for (int i = 0; i < parameters.length; i++) {
                final Class<?> parameterType = parameters[i].getType();
                if (parameters[i].isAnnotationPresent(CollectionArg.class)) {
                    values[i] = element;
                } else if (exception != null && i == 0) {
                    values[i] = parameterType.isInstance(exception) ? exception : null;
                } else {
                    for (int j = 0; j < arguments.length; j++) {
                        if (!taken[j] && ClassUtils.isAssignable(parameterType, argumentTypes[j])) {
                            values[i] = arguments[j];
                            taken[j] = true;
                            break;
                        }
                    }
                }
            }
            return values;
        }
    }
}
