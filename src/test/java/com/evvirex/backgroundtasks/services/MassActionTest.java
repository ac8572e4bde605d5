/*
 * Drives mass unfollow, block and block-unblock from the dialog through
 * MassUnfollowForegroundService against a stub server, after logging in one account and syncing
 * its lists. tap fills in the dialog and presses start, and start captures the service intent that
 * the dialog sends. run then starts the service with that intent and polls until the final
 * notification appears, collecting every progress text on the way. It then destroys the service
 * and clears all notifications. A local receiver counts each "MASS_UNFOLLOW_BROADCAST", one per
 * finished run. Runs within a test build on each other, because each sees the follow state the
 * previous run left.
 */
package com.evvirex.backgroundtasks.services;

import static com.evvirex.CustomView.MassUnfollowDialog.MassUnfollowType.BLOCK;
import static com.evvirex.CustomView.MassUnfollowDialog.MassUnfollowType.BLOCK_UNBLOCK;
import static com.evvirex.CustomView.MassUnfollowDialog.MassUnfollowType.UNFOLLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvirex.App;
import com.evvirex.CustomView.MassUnfollowDialog;
import com.evvirex.activities.homepage.HomePageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import followerchief.app.R;
import followerchief.app.TestSupport;
import stubserver.StubServer;

/** Mass actions from the dialog through the service. */
@RunWith(RobolectricTestRunner.class)
public class MassActionTest {
    private StubServer server;
    private HomePageActivity activity;
    private NotificationManager notifications;
    /**
     * Incremented by the receiver registered in setUp; JUnit creates a fresh instance per test, so
     * it starts at zero in each test.
     */
    private int broadcasts;
    /**
     * Every progress text seen while run polls. Being a set, a text polled many times is kept
     * once; null also lands here whenever no progress notification is showing.
     */
    private final Set<String> progress = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.applyConfig();
        // login returns null on success, so a failed login stops setup before any list is synced.
        assertNull(TestSupport.login("alice", "alice-pass"));
        // Without synced lists for account 1001 the dialog modes would have no users to select.
        TestSupport.syncLists("1001");
        activity = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts every intent with this action received on the App's LocalBroadcastManager,
        // whoever sends it.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("MASS_UNFOLLOW_BROADCAST"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Picks count and order in the dialog and taps start. */
    private void tap(int mode, MassUnfollowDialog.MassUnfollowType type, int orderView, int count) {
        // Start is clicked last, after the count and the order are set, so the dialog reads both
        // choices when it builds the intent.
        MassUnfollowDialog dialog = new MassUnfollowDialog(activity, mode, 9, type);
        dialog.initViews();
        dialog.show();
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(count);
        dialog.findViewById(orderView).performClick();
        dialog.findViewById(R.id.mass_unfollow_).performClick();
    }

    /** The service intent the dialog sends. */
    private Intent start(int mode, MassUnfollowDialog.MassUnfollowType type, int orderView, int count) throws Exception {
        tap(mode, type, orderView, count);
        // The dialog starts the service after the click, not during it, so this waits until
        // Robolectric records a start. getNextStartedService then consumes that start, so a later
        // peek only sees new starts.
        TestSupport.tickUntil(() -> shadowOf(activity).peekNextStartedService() != null);
        return shadowOf(activity).getNextStartedService();
    }

    private String str(int res, Object... args) {
        return activity.getString(res, args);
    }

    private String text(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        // null means the notification has not been posted; otherwise the result is its EXTRA_TEXT
        // as a String.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs the service to its final notification and returns that text. */
    private String run(Intent intent) throws Exception {
        // Only create and one startCommand with startId 1 are driven here; the service reports the
        // rest through notifications.
        ServiceController<MassUnfollowForegroundService> service =
                Robolectric.buildService(MassUnfollowForegroundService.class, intent).create().startCommand(0, 1);
        TestSupport.tickUntil(() -> {
            // The progress text is recorded on every poll before checking for the final one, so
            // short-lived texts such as the start message are not missed.
            progress.add(text(424244));
            return text(424245) != null;
        });
        service.destroy();
        String end = text(424245);
        // The final notification must be cleared, or the next run's poll would find this run's
        // text at once and return it.
        notifications.cancelAll();
        return end;
    }

    private boolean following(String pk) {
        // True while account 1001 follows pk on the stub server.
        return server.isFollowing("1001", pk);
    }

    @Test
    public void massUnfollowTakesTheRightUsersInEachOrder() throws Exception {
        // mode 6 (friends) lists alice's followings newest first: 2001..2004, 2009..2013
        assertEquals(str(R.string.mass_unfollow_end, 2, 0), run(start(6, UNFOLLOW, R.id.from_top, 2)));
        // Two from the top of the newest-first list take 2001 and 2002 and leave 2003.
        assertFalse(following("2001") || following("2002"));
        assertTrue(following("2003"));
        // Progress passes through the start message formatted with 1 and 2, the first user of two.
        assertTrue(progress.contains(str(R.string.mass_unfollow_start, 1, 2)));
        // mode 1 (not following back: 2009..2013) from the bottom: sticky 2013 fails, 2012 goes
        assertEquals(str(R.string.mass_unfollow_end, 1, 1), run(start(1, UNFOLLOW, R.id.from_bottom, 2)));
        // The end message counts done and failed: 1, 1 here, matching the sticky 2013.
        assertFalse(following("2012"));
        assertTrue(following("2013") && following("2011"));
        // the middle two of 2003, 2004, 2009, 2010, 2011, 2013
        assertEquals(str(R.string.mass_unfollow_end, 2, 0), run(start(6, UNFOLLOW, R.id.from_middle, 2)));
        // Of the six left, positions 2 and 3 are the middle two: 2009 and 2010.
        assertFalse(following("2009") || following("2010"));
        // random: two of 2003, 2004, 2011, 2013 (the sticky one can't go)
        String end = run(start(6, UNFOLLOW, R.id.random, 2));
        // left counts the four candidates still followed, and the end message is checked against
        // it. For example, if 2013 and 2004 are picked, 2004 goes and left is 3, so done = 4 - 3 =
        // 1 and failed = 3 - 2 = 1.
        int left = 0;
        for (String pk : Arrays.asList("2003", "2004", "2011", "2013")) left += following(pk) ? 1 : 0;
        assertEquals(str(R.string.mass_unfollow_end, 4 - left, left - 2), end);
        // One broadcast for each of the four runs.
        assertEquals(4, broadcasts);
    }

    @Test
    public void massBlockAndBlockUnblockWithTheUnfollowTime() throws Exception {
        // The intent is captured before running so its extras can be checked on their own.
        Intent block = start(7, BLOCK, R.id.from_bottom, 1);
        // The dialog puts a "time" extra in the intent; its exact value is pinned here, and the
        // default 0 makes a missing extra fail.
        assertEquals(1699700000L, block.getLongExtra("time", 0));
        assertEquals(str(R.string.mass_block_end, 1, 0), run(block));
        // With count 1 from the bottom of mode 7's list, only 2008 is blocked.
        assertTrue(server.isBlocking("1001", "2008"));
        // mode 8 (ghost followings; no likers known yet, so all nine) from the top
        assertEquals(str(R.string.mass_block_unblock_end, 1, 0), run(start(8, BLOCK_UNBLOCK, R.id.from_top, 1)));
        // After block-unblock, 2001 is not blocked and no follow remains in either direction.
        assertFalse(server.isBlocking("1001", "2001") || server.isFollowing("2001", "1001") || following("2001"));
        // One broadcast per run, two runs.
        assertEquals(2, broadcasts);
    }

    @Test
    public void stopEmptySelectionAndSecondStart() throws Exception {
        // Starting the service directly keeps its controller, so a stop intent can be delivered to
        // the same instance.
        ServiceController<MassUnfollowForegroundService> service = Robolectric.buildService(MassUnfollowForegroundService.class,
                start(6, UNFOLLOW, R.id.from_top, 3)).create().startCommand(0, 1);
        // The stop action exists once the progress notification shows the getting-ready text.
        TestSupport.idleUntil(() -> str(R.string.mass_unfollow_getting_ready).equals(text(424244)));
        // The first action of the progress notification is stop; its PendingIntent's saved intent
        // is replayed as a second command, startId 2.
        Notification.Action stop = shadowOf(notifications).getNotification(424244).actions[0];
        service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // as the system does after stopSelf
        // workerThread is read directly; waiting up to five seconds for it to end means its final
        // notification is already posted or queued.
        service.get().workerThread.join(5000);
        TestSupport.tickUntil(() -> text(424245) != null);
        // Stopped before any user was handled: the abend message reports 0 done and 0 failed.
        assertEquals(str(R.string.mass_unfollow_abend, 0, 0), text(424245));
        notifications.cancelAll();

        // carol's lists were never loaded: nothing to select
        Intent empty = new Intent(activity, MassUnfollowForegroundService.class).setAction("ACTION_START")
                .putExtra("mode", 1).putExtra("count", 5).putExtra("pk", "1003").putExtra("type", UNFOLLOW);
        // With nothing to select, the final text is the nodata message, which takes no format
        // arguments.
        assertEquals(str(R.string.mass_unfollow_nodata), run(empty));

        // Makes ActivityManager report the service as already running in the foreground.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(activity, MassUnfollowForegroundService.class);
        info.foreground = true;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
        tap(1, UNFOLLOW, R.id.random, 1);
        // With an instance running, the dialog only shows a toast and starts nothing; earlier
        // starts were consumed, so the peek is null.
        assertEquals(str(R.string.mass_unfollow_running), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedService());
    }
}
