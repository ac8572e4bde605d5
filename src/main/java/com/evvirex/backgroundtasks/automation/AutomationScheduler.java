/*
 * Holds the automation config and a single-thread queue of requests. enqueue runs each request on
 * that one thread after sleeping for requestDelayMs, so requests go out one at a time, in queue
 * order, each after that pause. A request whose account tag is no longer in
 * AutomationController.runningAccounts is dropped when its turn comes. The counting methods read
 * each logged-in account's AutomationInfo for the types in settingTypes.
 */
package com.evvirex.backgroundtasks.automation;

import com.evvirex.backgroundtasks.automation.models.ReelRequestParams;
import com.evvirex.backgroundtasks.automation.models.RequestParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import privateAPI.models.appdata.AutomationInfo;
import privateAPI.models.appdata.UserContext;
import privateAPI.services.AccountApiService;

/**
 * The automation settings of the accounts and the queue of automation requests.
 */
public class AutomationScheduler {

    // The one setting type: 6, story viewing.
    public static Integer[] settingTypes = {6};

    /**
     * Null until setAutomationConfig is called; readers treat null as no delay and a story limit
     * of 0.
     */
    static AutomationConfig automationConfig;

    // Sends the queued requests one after another, each after the configured delay.
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    public static void setAutomationConfig(AutomationConfig config) {
        automationConfig = config;
    }

    public static int mapSourceType(int sourceType) {
        // The story setting (6) records its rows under its request code, 25.
        return sourceType == 6 ? 25 : sourceType;
    }

    /**
     * The number of settings switched on, over all accounts.
     */
    public static int getActiveCount() {
        // For example, with settingTypes {6} and three accounts of which two have the setting on,
        // the count is 2.
        int count = 0;
        for (Integer settingType : settingTypes) {
            count += getAccountsForSetting(settingType);
        }
        return count;
    }

    public static int getAccountsForSetting(Integer settingType) {
        int count = 0;
        for (String userId : UserContext.getInstance().getUserIDs()) {
            if (isSettingEnabled(settingType, userId)) count++;
        }
        return count;
    }

    public static boolean isSettingEnabled(Integer settingType, String userId) {
        return AutomationInfo.getInstance(userId).isEnabled(settingType);
    }

    /**
     * Queues a request made for the account in params' tag. It is sent only while that account's
     * automation runs; code 25 marks the reel seen, then runs the callback.
     */
    public static void enqueue(final RequestParams params) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no config there is no pause; an interrupt ends this request without
                    // sending it.
                    Thread.sleep(automationConfig == null ? 0 : automationConfig.requestDelayMs);
                } catch (InterruptedException e) {
                    return;
                }
                // Checked after the pause, so an account stopped while its request waited sends
                // nothing.
                if (!AutomationController.runningAccounts.contains(params.getTag())) return;
                // Code 25 is the only code handled here, and its params are cast to
                // ReelRequestParams, so a code-25 request must be built as one. The callback runs
                // only on success; failures go to the params' error listener.
                if (params.getCode() == 25) {
                    AccountApiService.getInstance().markStoriesSeen(params.getTag(), ((ReelRequestParams) params).getReel(),
                            response -> params.getCallback().execute(), params.getErrorListener());
                }
            }
        });
    }
}
