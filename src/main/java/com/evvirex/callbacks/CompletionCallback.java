/*
 * Single-method callback with no arguments, called once a task has completed.
 */
package com.evvirex.callbacks;

public interface CompletionCallback {
    void onComplete();
}
