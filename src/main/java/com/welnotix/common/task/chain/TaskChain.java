/*
 * Collects an ordered list of steps, an executor and an optional callback, then runs them through
 * Runner.run with one shared state object. The executor gets a single Runnable that runs each step
 * in turn. It stops at the first non-SUCCESS result or runtime exception and then reports once.
 * Set steps and callback before calling run, since the Runnable reads those fields when it
 * executes.
 */
package com.welnotix.common.task.chain;

import com.welnotix.common.task.StepResult;
import com.welnotix.common.task.TaskCallback;
import com.welnotix.common.task.TaskExecutor;
import com.welnotix.common.task.TaskStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps run in the order added and the chain stops at the first that fails; the callback hears
 * the outcome once.
 */
public class TaskChain<S> {
    private final List<TaskStep> steps = new ArrayList<>();
    private TaskExecutor executor = new TaskExecutor();
    private TaskCallback<S> callback;

    public final Runner runner = new Runner();

    public TaskChain<S> addStep(TaskStep step) {
        steps.add(step);
        return this;
    }

    public TaskChain<S> setExecutor(TaskExecutor executor) {
        this.executor = executor;
        return this;
    }

    public TaskChain<S> setCallback(TaskCallback<S> callback) {
        this.callback = callback;
        return this;
    }

    public final class Runner {
        public void run(final S state) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean success = true;
                    Throwable error = null;
                    try {
                        for (TaskStep step : steps) {
                            if (step.execute(state) != StepResult.SUCCESS) {
                                success = false;
                                break;
                            }
                        }
                    } catch (RuntimeException e) {
                        success = false;
                        error = e;
                    }
                    // Without a callback the outcome is dropped.
                    if (callback != null) {
                        callback.onFinished(success, state, error);
                    }
                }
            });
        }
    }
}
