/*
 * Tracks which accounts have a story automation run. start adds each logged-in account whose
 * setting 6 is on to runningAccounts and runs a StoryAutomationRunner for it; stop, disableSetting
 * or a runner error removes the account again. AutomationScheduler checks the same set before
 * sending each queued request, so removing an account turns its remaining queued requests into
 * no-ops.
 */
package com.evvirex.backgroundtasks.automation;

import com.evvirex.Util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import privateAPI.models.appdata.AutomationInfo;
import privateAPI.models.appdata.UserContext;

/**
 * Starts and stops the accounts' automation runs.
 */
public class AutomationController {

    // The accounts whose story run was started and has not been stopped or failed since.
    static final Set<String> runningAccounts = Collections.synchronizedSet(new HashSet<>());

    public static boolean isMassUnfollowRunning() {
        return com.evvirex.backgroundtasks.services.MassUnfollowForegroundService.isRunning();
    }

    public static boolean isRunning() {
        return !runningAccounts.isEmpty();
    }

    /**
     * Runs a story pass, over its own tags, for each account whose story setting is on and that
     * is not running yet. A failure ends that account's run.
     */
    public static void start() {
        // Iterates over a copy of the ids, so changes to the logged-in accounts during the loop do
        // not disturb it. add returns false for an account already running, so a second call to
        // start runs no second runner for that account.
        for (final String userId : new ArrayList<>(UserContext.getInstance().getUserIDs())) {
            if (AutomationScheduler.isSettingEnabled(6, userId) && runningAccounts.add(userId)) {
                new StoryAutomationRunner(userId, AutomationInfo.getInstance(userId).getTags(), error -> {
                    AppUtils.log("Automation", userId + ": " + error.getMessage());
                    stopAutomation(userId, false);
                }).run();
            }
        }
    }

    public static void stop(boolean removeSettings) {
        // Iterates over a copy because stopAutomation removes entries from this same set.
        for (String userId : new ArrayList<>(runningAccounts)) {
            stopAutomation(userId, removeSettings);
        }
    }

    /**
     * The setting is switched off and cached before the run stops, so a later start skips this
     * account.
     */
    public static void disableSetting(Integer settingType, String userId) {
        AutomationInfo.getInstance(userId).setEnabled(settingType, false);
        AutomationInfo.cache(userId);
        stopAutomation(userId, false);
    }

    /**
     * The account's queued requests are dropped; with removeSettings its automation settings go too.
     */
    public static void stopAutomation(String userId, boolean removeSettings) {
        runningAccounts.remove(userId);
        if (removeSettings) AutomationInfo.remove(userId);
    }

    public static int limitFor(int settingType, String userId) {
        // Returns the configured storyLimit, or 0 while no config has been set.
        return AutomationScheduler.automationConfig == null ? 0 : AutomationScheduler.automationConfig.storyLimit;
    }
}
