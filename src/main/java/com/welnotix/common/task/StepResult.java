/*
 * A chain step's outcome; TaskChain continues only on SUCCESS.
 */
package com.welnotix.common.task;

public enum StepResult {
    SUCCESS, ERROR
}
