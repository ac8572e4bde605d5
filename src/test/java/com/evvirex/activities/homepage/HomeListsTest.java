/*
 * Robolectric tests that drive the home page against a StubServer and run, by hand, the services
 * the app starts. They then check the counts and rows each list page shows. setUp starts the
 * server, applies config, signs in account 1001, and records each "AYSNC_TASK_ENDED_BROADCAST" as
 * whether the task was stopped. Helpers find a page by its listType, read its count text and idle
 * the main looper. Services are built from the intent the app started and run until they stop
 * themselves.
 */
package com.evvirex.activities.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvirex.App;
import com.evvirex.CustomView.MassUnfollowDialog;
import com.evvirex.backgroundtasks.automation.ProcessForegroundService;
import com.evvirex.backgroundtasks.services.MassUnfollowForegroundService;
import com.evvirex.fragments.FollowListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import appDataRoom.db.users.CachedUser;
import appDataRoom.db.users.CachedUserDao;
import followerchief.app.R;
import followerchief.app.TestSupport;
import stubserver.StubServer;

/** The home page's sync through the sync service, and the list pages. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeListsTest {

    private StubServer server;
    private HomePageActivity home;
    /**
     * One entry per end broadcast: true when its "stopped" extra was set.
     */
    private final List<Boolean> ended = new ArrayList<>();
    private CachedUserDao dao;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.applyConfig();
        // TestSupport.login returns null when sign-in succeeds.
        assertNull(TestSupport.login("alice", "alice-pass"));
        dao = App.getInstance().getDatabase().cachedUserDao();
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended.add(intent.getBooleanExtra("stopped", false));
            }
        }, new IntentFilter("AYSNC_TASK_ENDED_BROADCAST"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstSyncAfterLoginFillsEveryList() throws Exception {
        openHome(true);
        assertEquals(8, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
        runStartedSync();
        // The order is unfollowers, fans, new unfollowers, whitelist, friends, ghost followers and
        // ghost followings. A first sync finds no new unfollowers, so page 3 shows the empty text
        // checked below.
        assertCounts(5, 5, 0, 0, 9, 9, 9);
        assertEquals(home.getString(R.string.sync_progress, 9, 9), text(home.findViewById(R.id.tv_sync_progress)));
        assertEquals(home.getString(R.string.no_data), text(page(3).getView().findViewById(R.id.tv_no_data)));
    }

    @Test
    public void accountChangeSyncsTheNewAccountAndBroadcastsReload() throws Exception {
        openHome(false);
        // Opening home with newUser false starts no service; the sync checked next is started by
        // the second login.
        assertNull(shadowOf(App.getInstance()).getNextStartedService());
        assertNull(TestSupport.login("bob", "bob-pass"));
        // The started sync is for 1002, the account the login just made current.
        assertEquals("1002", runStartedSync().getStringExtra("pk"));
        assertEquals(home.getString(R.string.number_of_friends, 3), count(6));
        assertEquals(home.getString(R.string.number_of_unfollowers, 1), count(1));
        dao.deleteUser("1002", "2001");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("MASS_UNFOLLOW_BROADCAST"));
        // The page re-reads the store on MASS_UNFOLLOW_BROADCAST; the idle lets that reload land
        // before the count drops from 3 to 2.
        idle(700);
        assertEquals(home.getString(R.string.number_of_friends, 2), count(6));
        dao.deleteAll("1002");
        // COUNT_CHANGE_BROADCAST also makes the friends page re-read; after deleteAll it shows 0.
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("COUNT_CHANGE_BROADCAST"));
        idle(100);
        assertEquals(home.getString(R.string.number_of_friends, 0), count(6));
    }

    @Test
    public void searchSortAndPageSize() throws Exception {
        openHome(true);
        runStartedSync();
        View view = page(1).getView();
        view.findViewById(R.id.iv_search).performClick();
        TextView search = view.findViewById(R.id.et_search);
        search.setText("ol");
        // Each idle of 1100 ms lets the new search text take effect before the count is read.
        idle(1100);
        assertEquals(home.getString(R.string.number_of_unfollowers, 5), count(1));
        search.setText("oli");
        idle(1100);
        assertEquals(home.getString(R.string.number_of_unfollowers, 1), count(1));
        search.setText("zzz");
        idle(1100);
        // A query that matches nobody shows the search-specific empty text instead of no_data.
        assertEquals(home.getString(R.string.no_data_search), text(view.findViewById(R.id.tv_no_data)));
        search.setText("");
        idle(1100);
        assertEquals(home.getString(R.string.number_of_unfollowers, 5), count(1));
        assertEquals(View.GONE, view.findViewById(R.id.ly_nodata).getVisibility());

        assertEquals("niaj", firstUsername(view));
        // The sort button changes the first row from niaj to sybil.
        view.findViewById(R.id.iv_sorty_by).performClick();
        idle(100);
        assertEquals("sybil", firstUsername(view));

        ((Spinner) page(7).getView().findViewById(R.id.spinner)).setSelection(0);
        idle(100);
        assertEquals(home.getString(R.string.number_of_ghost_followers, 5), count(7));
    }

    @Test
    public void secondSyncShowsNewUnfollowersWhichDeleteAllClears() throws Exception {
        openHome(true);
        runStartedSync();
        // A user whose relation does not change must keep its changeTime across the next sync.
        long unchanged = dao.getUser("1001", "2009").changeTime;
        server.unfollow("2005", "1001");
        server.unfollow("2006", "1001");
        home.findViewById(R.id.bt_refresh).performClick();
        runStartedSync();
        // The two users who stopped following leave fans (5 to 3) and ghost followers (9 to 7) and
        // appear as two new unfollowers.
        assertCounts(5, 3, 2, 0, 9, 7, 9);
        assertEquals(unchanged, (long) dao.getUser("1001", "2009").changeTime);

        // Following again takes 2005 out of the new unfollowers, leaving only 2006.
        server.follow("2005", "1001");
        home.findViewById(R.id.bt_refresh).performClick();
        runStartedSync();
        assertEquals(home.getString(R.string.number_of_newunfollowers, 1), count(3));

        page(3).getView().findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clear runs after the dialog is confirmed, so the test polls until the count reaches
        // 0 before checking the store.
        TestSupport.idleUntil(() -> count(3).equals(home.getString(R.string.number_of_newunfollowers, 0)));
        assertTrue(dao.getUnfollowers("1001").isEmpty());
    }

    @Test
    public void syncCutShortWritesNothingAndSendsStopped() throws Exception {
        server.setFailing(true);
        openHome(true);
        // Every request fails, so each retry chain gives up.
        runStartedSync();
        // Each of the two fetch chains ends on its last failed retry with a stopped broadcast.
        TestSupport.idleUntil(() -> ended.size() == 2);
        assertEquals(List.of(true, true), ended);
        assertTrue(dao.getUsers("1001").isEmpty());

        server.setFailing(false);
        ended.clear();
        home.findViewById(R.id.bt_refresh).performClick();
        // The second run destroys the service right after starting it, then idles and sleeps for
        // about a second. Exactly one stopped broadcast and an empty store show that the cut-short
        // sync wrote nothing.
        ServiceController<ProcessForegroundService> service = Robolectric.buildService(ProcessForegroundService.class,
                shadowOf(App.getInstance()).getNextStartedService()).create().startCommand(0, 1);
        service.destroy();
        for (int i = 0; i < 50; i++) {
            idle(20);
            Thread.sleep(20);
        }
        assertEquals(List.of(true), ended);
        assertTrue(dao.getUsers("1001").isEmpty());
    }

    @Test
    public void friendsMassUnfollowFromTheMiddleTakesTheMiddleRow() throws Exception {
        openHome(true);
        runStartedSync();
        View view = page(6).getView();
        RecyclerView list = view.findViewById(R.id.rv_users);
        // Scrolls so that row 4 is bound before its name is read.
        list.scrollToPosition(4);
        idle(100);
        String middle = text(list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.user_name));
        view.findViewById(R.id.mass_unfollow).performClick();
        Dialog mass = ShadowDialog.getLatestDialog();
        // The seek bar's maximum equals the nine friends.
        assertEquals(9, ((SeekBar) mass.findViewById(R.id.seekBar1)).getMax());
        ((SeekBar) mass.findViewById(R.id.seekBar1)).setProgress(1);
        mass.findViewById(R.id.from_middle).performClick();
        mass.findViewById(R.id.mass_unfollow_).performClick();
        runStartedMassAction();
        idle(700);
        assertEquals(home.getString(R.string.number_of_friends, 8), count(6));
        // alice followed these nine; only the middle row's user is gone
        for (CachedUser user : dao.getUsers("1001")) {
            // Only the nine users 1001 followed are checked. Every pk has four digits, so a
            // substring match cannot confuse two of them.
            if ("2001 2002 2003 2004 2009 2010 2011 2012 2013".contains(user.pk)) {
                // Each of them must still be followed unless it is the middle row's user; the
                // username labels a failing assertion.
                assertEquals(user.username, !user.username.equals(middle), server.isFollowing("1001", user.pk));
            }
        }
    }

    @Test
    public void ghostQuickActionsRefreshLikersThenBlock() throws Exception {
        openHome(true);
        runStartedSync();
        assertEquals(home.getString(R.string.number_of_ghost_followers, 9), count(7));
        page(7).getView().findViewById(R.id.mass_unfollow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestSupport.idleUntil(() -> count(7).equals(home.getString(R.string.number_of_ghost_followers, 4)));

        page(7).getView().findViewById(R.id.mass_unfollow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Dialog mass = ShadowDialog.getLatestDialog();
        // The second quick action opens the mass dialog, whose maximum is the four remaining
        // ghosts.
        assertEquals(4, ((SeekBar) mass.findViewById(R.id.seekBar1)).getMax());
        ((SeekBar) mass.findViewById(R.id.seekBar1)).setProgress(4);
        mass.findViewById(R.id.mass_unfollow_).performClick();
        Intent intent = runStartedMassAction();
        assertEquals(7, intent.getIntExtra("mode", 0));
        assertEquals(MassUnfollowDialog.MassUnfollowType.BLOCK, intent.getSerializableExtra("type"));
        // all four ghosts (2004, 2007, 2008, bob), and none of the followers who liked
        for (String pk : new String[]{"1002", "2001", "2002", "2003", "2004", "2005", "2006", "2007", "2008"}) {
            // A pk must be blocked exactly when it is not among the followers who liked.
            assertEquals(pk, !"2001 2002 2003 2005 2006".contains(pk), server.isBlocking("1001", pk));
        }
    }

    private void openHome(boolean newUser) {
        Intent intent = new Intent(App.getInstance(), HomePageActivity.class).putExtra("newUser", newUser);
        home = Robolectric.buildActivity(HomePageActivity.class, intent).setup().get();
        idle(100);
    }

    /** Runs the sync service the app started until it stops itself; returns its intent. */
    private Intent runStartedSync() throws InterruptedException {
        Intent intent = shadowOf(App.getInstance()).getNextStartedService();
        ServiceController<ProcessForegroundService> service = Robolectric.buildService(ProcessForegroundService.class, intent).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        idle(100);
        return intent;
    }

    /** Runs the mass action service the page started until it stops itself; returns its intent. */
    private Intent runStartedMassAction() throws InterruptedException {
        // The page starts the service after the dialog closes, so the test polls for it before
        // taking the intent.
        TestSupport.idleUntil(() -> shadowOf(home).peekNextStartedService() != null);
        Intent intent = shadowOf(home).getNextStartedService();
        ServiceController<MassUnfollowForegroundService> service =
                Robolectric.buildService(MassUnfollowForegroundService.class, intent).create().startCommand(0, 1);
        TestSupport.tickUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        return intent;
    }

    private void assertCounts(int... counts) {
        // Maps each position of counts to a list type and its string, so callers must pass seven
        // values in this order.
        int[] types = {1, 2, 3, 4, 6, 7, 8};
        int[] texts = {R.string.number_of_unfollowers, R.string.number_of_fans, R.string.number_of_newunfollowers,
                R.string.number_of_whitelist, R.string.number_of_friends, R.string.number_of_ghost_followers,
                R.string.number_of_ghost_followings};
        for (int i = 0; i < types.length; i++) {
            assertEquals(home.getString(texts[i], counts[i]), count(types[i]));
        }
    }

    private FollowListFragment page(int type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to FollowListFragment; if no page has the type, an
            // AssertionError is thrown.
            if (((FollowListFragment) fragment).listType == type) {
                return (FollowListFragment) fragment;
            }
        }
        throw new AssertionError("no page " + type);
    }

    private String count(int type) {
        return text(page(type).getView().findViewById(R.id.number_of_items));
    }

    private static String firstUsername(View page) {
        RecyclerView list = page.findViewById(R.id.rv_users);
        return text(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_name));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
