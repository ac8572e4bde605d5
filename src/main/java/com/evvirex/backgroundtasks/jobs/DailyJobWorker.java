/*
 * Runs two self-rescheduling WorkManager jobs from one Worker class, and tells them apart by tag.
 * The daily job is queued for the next 04:00 local time. When it runs it queues its successor,
 * checks purchases against enabled automation settings, prunes old history and, if auto refresh is
 * on, starts a followers sync for each stored account. The scheduler job repeats every ten
 * minutes, records its run time, and starts or stops AutomationController according to the
 * active-hours flag for the current segment. Both schedule methods use unique work with REPLACE,
 * so calling them again replaces any pending run instead of adding another.
 */
package com.evvirex.backgroundtasks.jobs;

import android.content.Context;
import android.os.Looper;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.evvirex.App;
import com.evvirex.Util.AppUtils;
import com.evvirex.accounts.AccountsAdapter;
import com.evvirex.backgroundtasks.automation.AutomationController;
import com.evvirex.backgroundtasks.automation.AutomationScheduler;
import com.evvirex.backgroundtasks.automation.threads.WorkerThread;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import inappbilling.helpers.PurchaseChecker;
import privateAPI.models.appdata.SettingsSharedPref;
import privateAPI.models.appdata.UserContext;
import privateAPI.social.FollowersSync;

public class DailyJobWorker extends Worker {
    /**
     * Billing connection used by checkBillingAndUnfollow. It is rebuilt when null or after a
     * finished check has ended the connection.
     */
    private BillingClient billingClient;
    /**
     * Set to true once a check has called endConnection, so the next check builds a new client
     * instead of reusing the closed one.
     */
    private boolean billingNeedsReconnect = false;

    public DailyJobWorker(Context context, WorkerParameters params) {
        super(context, params);

    }

    /**
     * Blocks the calling thread until WorkManager returns the list. If the query throws, the
     * method reports true, so a failed lookup reads as "nothing pending".
     */
    public static boolean isWorkFinishedByTag(String tag) {
        ListenableFuture<List<WorkInfo>> workInfos = WorkManager.getInstance().getWorkInfosByTag(tag);
        try {
            List<WorkInfo> infoList = workInfos.get();
            return allWorkFinished(infoList);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

    }

    /**
     * A null or empty list counts as finished. The method returns false as soon as any entry's
     * state is not finished.
     */
    public static boolean allWorkFinished(List<WorkInfo> infoList) {

        if (infoList != null && infoList.size() != 0) {

            for (WorkInfo info : infoList) {

                if (!info.getState().isFinished()) return false;

            }

            return true;

        }
        return true;
    }

    /**
     * Computes the delay to the next 04:00. For example, at 05:30 the calendar is set to 04:00
     * today, which is already past, so a day is added and the delay is about 22.5 hours. At 03:00
     * the delay is about one hour. Seconds and milliseconds are not cleared, so the target keeps
     * the current ones. The work is enqueued from a new thread.
     */
    public static void scheduleDailyJob() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, 4);
                calendar.set(Calendar.MINUTE, 0);

                // Compared against a fresh Calendar for "now", not against the one being edited.
                if (Calendar.getInstance().after(calendar)) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                OneTimeWorkRequest dailyWorkRequest = new OneTimeWorkRequest.Builder(DailyJobWorker.class)
                        .setInitialDelay(calendar.getTimeInMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                        .addTag("DAILY_JOB_ONE_")
                        .build();

                WorkManager.getInstance().beginUniqueWork("DAILY_JOB_ONE_", ExistingWorkPolicy.REPLACE, dailyWorkRequest).enqueue();

            }
        }).start();

    }

    /**
     * A ten-minute one-shot run. Because each run re-enqueues itself in doWork, this forms a
     * repeating chain, and REPLACE drops any run that is still waiting.
     */
    public static void scheduleSchedulerJob() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OneTimeWorkRequest schedulerWorkRequest = new OneTimeWorkRequest.Builder(DailyJobWorker.class)
                        .setInitialDelay(10, TimeUnit.MINUTES)
                        .addTag("SCHEDULER_JOB_ONE")
                        .build();
                WorkManager.getInstance().beginUniqueWork("SCHEDULER_JOB_ONE", ExistingWorkPolicy.REPLACE, schedulerWorkRequest).enqueue();

            }
        }).start();

    }

    private void runDailyRefresh() {
        checkBillingAndUnfollow();

        // Drop history entries older than 90 days
        App.getInstance().getDatabase().historyDao().deleteOlderThan(System.currentTimeMillis() - 7776000000L);

        // For each account id, a separate WorkerThread is started and handed to its own
        // FollowersSync, so the syncs run side by side, not one after another.
        if (UserContext.getInstance().getAutoRefreshListsEnabled() && UserContext.getInstance().getUserIDs().size() > 0) {
            for (String id : UserContext.getInstance().getUserIDs()) {
                WorkerThread tempThread = new WorkerThread(UUID.randomUUID().toString());
                tempThread.start();
                // Called only after start(), the same order the service uses for its worker
                // thread.
                tempThread.prepareHandler();
                FollowersSync sync = new FollowersSync(id, tempThread.handler, false, null, null);
                sync.start();
                AppUtils.log("DailyWorker", "refresh " + id);
            }
        }
    }

    /**
     * Stores the run time before doing anything else, so the timestamp moves forward even when
     * nothing is started or stopped.
     */
    private void runScheduler() {
        SettingsSharedPref.getInstance().setSchedulerRunLastTime(System.currentTimeMillis());
        SettingsSharedPref.cacheAsync();
        // Index into the getHoursActive() array, which decides whether automation may run at this
        // point of the day.
        int currentSegment = SettingsSharedPref.getCurrentSegment();

        // Starts automation only when there is at least one active schedule, the segment is
        // active, automation is not already running, and automations are not marked closed. In an
        // inactive segment it stops automation instead. In an active segment where any other
        // condition fails, nothing changes.
        if (AutomationScheduler.getActiveCount() > 0 && SettingsSharedPref.getInstance().getHoursActive()[currentSegment] && !AutomationController.isRunning() && !UserContext.getInstance().getAutomationsOrSchedulerClosed()) {

            AutomationController.start();

            AccountsAdapter.broadcastUserChanged(false);
        } else if (!SettingsSharedPref.getInstance().getHoursActive()[currentSegment]) {
            AutomationController.stop(false);
            AccountsAdapter.broadcastUserChanged(false);
        }
    }

    /**
     * Re-enqueues the job before doing its work, so the next run is queued even if the refresh or
     * scheduler step throws. A worker that has neither tag does nothing and still reports success.
     */
    @Override
    public ListenableWorker.Result doWork() {
        AppUtils.log("DailyWorker", "run: " + getTags().toString());

        if (getTags().contains("DAILY_JOB_ONE_")) {
            scheduleDailyJob();
            runDailyRefresh();
        } else if (getTags().contains("SCHEDULER_JOB_ONE")) {
            scheduleSchedulerJob();
            runScheduler();
        }
        return ListenableWorker.Result.success();
    }

    // Disables settings on accounts beyond the count the purchases allow
    private void checkBillingAndUnfollow() {
        // Runs only while automation is running or schedules are active. The billing work goes to
        // a new thread that is given a Looper.
        if (AutomationController.isRunning() || AutomationScheduler.getActiveCount() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    // A client that is already connected is reused. A new one is built on first
                    // use or after a completed check has ended the previous connection.
                    if (billingClient == null || billingNeedsReconnect) {
                        billingClient = BillingClient.newBuilder(App.getInstance().getApplicationContext()).setListener(new PurchasesUpdatedListener() {
                            @Override
                            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

                            }
                        }).build();
                        billingNeedsReconnect = false;
                    }

                    // The limit check happens only inside the setup callback. If the client is
                    // already ready, this pass does no check.
                    if (!billingClient.isReady()) {

                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(int billingResponseCode) {
                                // 0 is the Play Billing OK response code. On any other code, no
                                // settings are touched.
                                if (billingResponseCode == 0) {

                                    for (Integer i : AutomationScheduler.settingTypes) {
                                        int currentCount = PurchaseChecker.getAllowedCount(i, billingClient);
                                        int accountsForSettingCount = AutomationScheduler.getAccountsForSetting(i);


                                        // Disables just the excess. For example, if 2 accounts are
                                        // allowed and 5 have the setting, the first 3 enabled
                                        // accounts in getUserIDs() order are disabled and the loop
                                        // breaks.
                                        if (accountsForSettingCount > currentCount) {
                                            int counter = 0;
                                            for (String userId : UserContext.getInstance().getUserIDs()) {

                                                if (AutomationScheduler.isSettingEnabled(i, userId)){
                                                    AutomationController.disableSetting(i, userId);
                                                    counter++;
                                                    if (counter == (accountsForSettingCount-currentCount)) break;
                                                }
                                            }
                                        }
                                    }
                                    // Closes the connection after each check and flags it for
                                    // rebuilding, so no connection stays open between runs.
                                    if (billingClient.isReady()) {
                                        billingClient.endConnection();
                                        billingNeedsReconnect = true;
                                    }


                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {

                            }
                        });
                    }
                }
            }).start();
        }
    }
}
