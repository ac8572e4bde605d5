/*
 * Runs DailyJobWorker under WorkManager in Robolectric for both of its tags. setUp signs in
 * accounts 1001 and 1002 and enables automation slot 6 with no tags for each, so any change to
 * those flags comes from the job. run enqueues a one-time request and waits until it finishes.
 * pending finds the enqueued run under a unique work name, which shows that a job has scheduled
 * its next run. tearDown stops automation and clears the purchases a test added.
 */
package com.evvirex.backgroundtasks.jobs;

import static followerchief.app.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.evvirex.App;
import com.evvirex.backgroundtasks.automation.AutomationController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.UUID;

import appDataRoom.model.entity.HistoryEntry;
import followerchief.app.TestSupport;
import privateAPI.models.appdata.AutomationInfo;
import privateAPI.models.appdata.SettingsSharedPref;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DailyJobWorkerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.applyConfig();
        TestSupport.login("alice", "alice-pass");
        TestSupport.login("bob", "bob-pass");
        for (String pk : new String[]{"1001", "1002"}) {
            AutomationInfo.getInstance(pk).setEnabled(6, true);
            AutomationInfo.getInstance(pk).getTags().clear();
        }
    }

    @After
    public void tearDown() {
        AutomationController.stop(false);
        BillingClient.clearPurchasesForTest();
        server.stop();
    }

    private static WorkInfo info(UUID id) {
        try {
            // get() blocks on the future; any failure becomes an AssertionError, so the helper can
            // be called inside idleUntil lambdas.
            return WorkManager.getInstance().getWorkInfoById(id).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static WorkInfo.State run(String tag) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DailyJobWorker.class).addTag(tag).build();
        WorkManager.getInstance().enqueue(request);
        // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so a failed run also ends the
        // wait and the caller checks the returned state.
        idleUntil(() -> info(request.getId()).getState().isFinished());
        return info(request.getId()).getState();
    }

    /** The id of the pending run under the unique name, or null. */
    private static UUID pending(String name) {
        try {
            for (WorkInfo info : WorkManager.getInstance().getWorkInfosForUniqueWork(name).get()) {
                // Only an ENQUEUED entry counts; a running or finished entry alone gives null.
                if (info.getState() == WorkInfo.State.ENQUEUED) return info.getId();
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bothJobsRunUnderWorkManagerAndScheduleTheirNextRun() throws Exception {
        for (String tag : new String[]{"DAILY_JOB_ONE_", "SCHEDULER_JOB_ONE"}) {
            // First waits for the run the app scheduled on start. After a manual run, a different
            // pending id must appear, which shows the job queued its own next run.
            idleUntil(() -> pending(tag) != null);
            UUID scheduledByApp = pending(tag);
            assertEquals(WorkInfo.State.SUCCEEDED, run(tag));
            idleUntil(() -> pending(tag) != null && !scheduledByApp.equals(pending(tag)));
        }
        // The scheduler tag must still report unfinished work while its next run is queued.
        assertFalse(DailyJobWorker.isWorkFinishedByTag("SCHEDULER_JOB_ONE"));
    }

    @Test
    public void dailyRefreshDisablesTheUnpaidExcessAndPrunesOldHistory() throws Exception {
        long day = 86_400_000L;
        HistoryEntry old = new HistoryEntry(), recent = new HistoryEntry();
        old.accountId = recent.accountId = "1001";
        // The two entries are two days apart, on either side of the pruning age; after the run
        // only one of 1001's rows may remain.
        old.timestamp = System.currentTimeMillis() - 91 * day;
        recent.timestamp = System.currentTimeMillis() - 89 * day;
        old.save();
        recent.save();

        run("DAILY_JOB_ONE_");
        // With no purchase, only one account keeps automation: 1001's flag is cleared and 1002's
        // stays set.
        idleUntil(() -> !AutomationInfo.getInstance("1001").isEnabled(6));
        assertTrue(AutomationInfo.getInstance("1002").isEnabled(6));
        assertEquals(1, App.getInstance().getDatabase().historyDao().getOlderEntries("1001", 0, 0, Long.MAX_VALUE, 10).size());

        AutomationInfo.getInstance("1001").setEnabled(6, true);
        BillingClient.addPurchaseForTest(new Purchase("more_accounts"));
        run("DAILY_JOB_ONE_");
        // After the "more_accounts" purchase, one second of real time gives any disabling a chance
        // to show before both flags are checked.
        long until = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > until);
        assertTrue(AutomationInfo.getInstance("1001").isEnabled(6));
        assertTrue(AutomationInfo.getInstance("1002").isEnabled(6));
    }

    @Test
    public void tickStartsAutomationInAnActiveHourAndStopsItInAnInactiveOne() throws Exception {
        boolean[] hours = SettingsSharedPref.getInstance().getHoursActive();
        // Changes the returned array in place and expects the tick to read the change.
        Arrays.fill(hours, true);
        run("SCHEDULER_JOB_ONE");
        assertTrue(AutomationController.isRunning());

        Arrays.fill(hours, false);
        run("SCHEDULER_JOB_ONE");
        assertFalse(AutomationController.isRunning());
        // Restores every hour as active for the tests that follow.
        Arrays.fill(hours, true);
    }
}
