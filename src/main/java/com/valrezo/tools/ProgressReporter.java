/*
 * Receives a long task's progress text, one message per call.
 */
package com.valrezo.tools;

/**
 * Takes the progress lines of a long task, such as a folder search during a sync.
 */
public interface ProgressReporter {
    void report(String message);
}
