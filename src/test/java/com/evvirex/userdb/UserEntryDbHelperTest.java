/*
 * Tests UserEntryDbHelper's table of users kept per app user. loadUser answers from the table;
 * otherwise it returns null, calls onFetchStarted and fetches from the stub server in the
 * background, storing what it gets. A throttle held in static fields limits how many fetches
 * start. insertUser, getUserPks and UserDeletionTasks.deleteUsersAsync keep rows apart by app
 * user.
 */
package com.evvirex.userdb;

import static followerchief.app.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.evvirex.App;
import com.evvirex.Util.AppUtils;
import com.evvirex.accounts.UserListAdapter;
import com.evvirex.backgroundtasks.services.UserDeletionTasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import followerchief.app.TestSupport;
import privateAPI.models.output.FalconFeed.FalconUserShortOutput;
import privateAPI.models.output.FalconUserFullOutput;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserEntryDbHelperTest {
    private StubServer server;
    private UserEntryDbHelper helper;
    private SQLiteDatabase db;

    /**
     * Counts fetch starts and loaded users and keeps the last user, so a table hit (no start) can
     * be told from a fetch.
     */
    private static class Listener implements UserListAdapter.UserFetchListener {
        int started;
        int loaded;
        FalconUserFullOutput user;

        @Override
        public void onFetchStarted() {
            started++;
        }

        @Override
        public void onUserLoaded(FalconUserFullOutput user) {
            loaded++;
            this.user = user;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.applyConfig();
        TestSupport.login("alice", "alice-pass");
        helper = new UserEntryDbHelper(App.getInstance());
        db = helper.getWritableDatabase();
        // The throttle is per process; each test starts as a fresh one.
        setThrottle(0, 0);
    }

    /**
     * Both fields are static, so set takes null as the target; the names must match
     * UserEntryDbHelper's fields exactly, or getDeclaredField throws.
     */
    private static void setThrottle(int count, long lastFetchTime) throws ReflectiveOperationException {
        java.lang.reflect.Field field = UserEntryDbHelper.class.getDeclaredField("failedFetchCount");
        field.setAccessible(true);
        field.set(null, count);
        field = UserEntryDbHelper.class.getDeclaredField("lastFetchTime");
        field.setAccessible(true);
        field.set(null, lastFetchTime);
    }

    @After
    public void tearDown() {
        helper.close();
        server.stop();
    }

    private void insert(String pk, String appUser) {
        // A minimal user named "u" + pk, so table hits stand apart from server users such as
        // "erin".
        helper.insertUser(db, AppUtils.jsonMapper.fromJson("{\"pk\":\"" + pk + "\",\"username\":\"u" + pk + "\"}", FalconUserShortOutput.class), appUser);
    }

    @Test
    public void loadsFromTheTableOrFetchesStoresAndRecordsNotFound() throws Exception {
        insert("2001", "1001");
        Listener listener = new Listener();
        assertEquals("u2001", helper.loadUser(db, "2001", "1001", listener).getUsername());
        // No fetch started: 2001 came from the table.
        assertEquals(0, listener.started);

        // An unknown pk gives null at once and one start; the user arrives later through the
        // listener, and the next load finds it in the table.
        assertNull(helper.loadUser(db, "2002", "1001", listener));
        assertEquals(1, listener.started);
        idleUntil(() -> listener.user != null);
        assertEquals("erin", listener.user.getUsername());
        assertEquals("erin", helper.loadUser(db, "2002", "1001", null).getUsername());

        // 9999 is not found, yet a cached_user row for it appears, recording the miss.
        assertNull(helper.loadUser(db, "9999", "1001", null));
        idleUntil(() -> App.getInstance().getDatabase().cachedUserDao().getUser("1001", "9999") != null);
    }

    @Test
    public void stopsFetchingPastTheThrottleForAMinute() throws Exception {
        Listener listener = new Listener();
        for (int i = 0; i < 50; i++) {
            // Each of the 50 loads of the same unknown pk starts its own fetch.
            helper.loadUser(db, "2004", "1001", listener);
        }
        // Past 50 starts, the 51st load for 2005 starts nothing, so started stays 50.
        helper.loadUser(db, "2005", "1001", listener);
        assertEquals(50, listener.started);
        idleUntil(() -> listener.loaded == 50);

        // A minute after the last fetch the count starts again.
        setThrottle(50, System.currentTimeMillis() - 61_000);
        // 61 seconds is past the minute, so this load starts a fetch again: started becomes 51.
        helper.loadUser(db, "2005", "1001", listener);
        assertEquals(51, listener.started);
        idleUntil(() -> listener.loaded == 51);
    }

    @Test
    public void insertsListsAndDeletesPerAppUser() throws Exception {
        insert("3001", "1002");
        insert("3002", "1002");
        insert("3003", "1003");
        List<String> pks = helper.getUserPks(db, "1002");
        // Sorted because the order from getUserPks is not part of the check.
        Collections.sort(pks);
        assertEquals(Arrays.asList("3001", "3002"), pks);

        UserDeletionTasks.deleteUsersAsync("1002");
        // Deletion is asynchronous, so the test waits for 1002's rows to go; 1003's row stays.
        idleUntil(() -> helper.getUserPks(db, "1002").isEmpty());
        assertEquals(Arrays.asList("3003"), helper.getUserPks(db, "1003"));
    }
}
