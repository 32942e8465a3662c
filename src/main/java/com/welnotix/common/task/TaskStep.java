/*
 * One step of a TaskChain, run against the chain's shared state object.
 */
package com.welnotix.common.task;

public interface TaskStep {
    StepResult execute(Object state);
}
