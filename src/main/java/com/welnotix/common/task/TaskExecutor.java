package com.welnotix.common.task;

/**
 * Runs a chain on the calling thread, so the chain has finished when execute returns.
 */
public class TaskExecutor {
    public void execute(Runnable chain) {
        chain.run();
    }
}
