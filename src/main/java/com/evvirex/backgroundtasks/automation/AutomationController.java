package com.evvirex.backgroundtasks.automation;

public class AutomationController {

    public static boolean isMassUnfollowRunning() {
        return com.evvirex.backgroundtasks.services.MassUnfollowForegroundService.isRunning();
    }

    public static boolean isRunning() {
        // TODO(issue 6)
        return false;
    }

    public static void start() {
        // TODO(issue 6)
    }

    public static void stop(boolean byScheduler) {
        // TODO(issue 6)
    }

    public static void disableSetting(Integer settingType, String userId) {
        // TODO(issue 6)
    }

    public static void stopAutomation(String userId, boolean removeSettings) {
        // TODO(issue 6)
    }

    public static int limitFor(int settingType, String userId) {
        // TODO(issue 6)
        return 0;
    }
}
