/*
 * Callback with no arguments and no result, run to signal that an action is done.
 */
package com.evvirex.backgroundtasks.automation.models;

public interface ActionCallback {
    public void execute();
}
