/*
 * Plain holder of the automation settings. AutomationScheduler waits requestDelayMs before each
 * queued request, and AutomationController.limitFor returns storyLimit.
 */
package com.evvirex.backgroundtasks.automation;

/**
 * The automation settings the remote configuration gives: the pause between queued requests and the
 * most stories one run views.
 */
public class AutomationConfig {
    public long requestDelayMs;
    public int storyLimit;
}
