package com.evvirex.backgroundtasks.automation;

import com.evvirex.backgroundtasks.automation.models.RequestParams;

public class AutomationScheduler {

    public static Integer[] settingTypes = {};

    private static AutomationConfig automationConfig;

    public static void setAutomationConfig(AutomationConfig config) {
        automationConfig = config;
    }

    public static int mapSourceType(int sourceType) {
        // The story setting (6) records its rows under its request code, 25.
        return sourceType == 6 ? 25 : sourceType;
    }

    public static int getActiveCount() {
        // TODO(issue 6)
        return 0;
    }

    public static int getAccountsForSetting(Integer settingType) {
        // TODO(issue 6)
        return 0;
    }

    public static boolean isSettingEnabled(Integer settingType, String userId) {
        // TODO(issue 6)
        return false;
    }

    public static void enqueue(RequestParams params) {
        // TODO(issue 6)
    }
}
