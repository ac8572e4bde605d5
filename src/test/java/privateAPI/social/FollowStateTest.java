/*
 * Drives FollowActions and FriendshipGuard against a StubServer started fresh for each test, then
 * checks both the server's edges and account 1001's cached user rows. setUp asserts that logging
 * in as alice returns null and syncs the lists of 1001 before taking the DAO. tearDown stops the
 * server. Every action goes through call(), which appends the callback's result to one list and
 * ticks until it arrives. That list therefore also keeps the order of outcomes, which the second
 * test checks as a whole.
 */
package privateAPI.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evvirex.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import appDataRoom.db.users.CachedUser;
import appDataRoom.db.users.CachedUserDao;
import followerchief.app.TestSupport;
import privateAPI.callbacks.FinishedCallback;
import stubserver.StubServer;

/** The single follow-state calls (FollowActions and FriendshipGuard) against the stub. */
@RunWith(RobolectricTestRunner.class)
public class FollowStateTest {
    private StubServer server;
    private CachedUserDao dao;
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     * call() indexes into it by position.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.applyConfig();
        assertNull(TestSupport.login("alice", "alice-pass"));
        TestSupport.syncLists("1001");
        dao = App.getInstance().getDatabase().cachedUserDao();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the list's current size as the index of this call's answer, passes results::add as the
     * callback, and ticks until the list grows past that index. With two answers already stored, n
     * is 2 and results.get(2) is returned. The index is only right if no earlier call answers
     * late.
     */
    private boolean call(Consumer<FinishedCallback> action) throws InterruptedException {
        int n = results.size();
        action.accept(results::add);
        TestSupport.tickUntil(() -> results.size() > n);
        return results.get(n);
    }

    private CachedUser user(String pk) {
        return dao.getUser("1001", pk);
    }

    @Test
    public void eachCallChangesTheServerAndTheRecords() throws Exception {
        assertTrue(call(cb -> FollowActions.unfollow("1001", "2009", cb)));
        assertFalse(server.isFollowing("1001", "2009"));
        assertEquals(0, (int) user("2009").isFollowing);
        assertTrue(call(cb -> FollowActions.follow("2005", cb)));
        assertTrue(server.isFollowing("1001", "2005"));
        assertEquals(1, (int) user("2005").isFollowing);
        assertTrue(call(cb -> FollowActions.followAsCurrentUser("2006", cb)));
        assertTrue(server.isFollowing("1001", "2006"));

        assertTrue(call(cb -> FriendshipGuard.block("1001", "2004", cb)));
        assertTrue(server.isBlocking("1001", "2004"));
        // Blocking also removes 2004's follow of 1001 on the server, not just 1001's follow of
        // 2004.
        assertFalse(server.isFollowing("2004", "1001"));
        assertEquals(1, (int) user("2004").isBlocked);
        assertTrue(call(cb -> FriendshipGuard.unblock("1001", "2004", cb)));
        assertFalse(server.isBlocking("1001", "2004"));

        // The async variants take an Activity, so a Robolectric activity is built and set up for
        // them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(call(cb -> FriendshipGuard.blockAsync("1001", "2007", activity, cb)));
        assertTrue(server.isBlocking("1001", "2007"));
        assertTrue(call(cb -> FriendshipGuard.unblockAsync("1001", "2007", activity, cb)));
        assertFalse(server.isBlocking("1001", "2007"));
    }

    @Test
    public void failuresEndAsTheCodeSays() throws Exception {
        // sticky 2013: the answers are ok but nothing changes -> "spam", false once, records kept
        assertFalse(call(cb -> FollowActions.unfollow("1001", "2013", cb)));
        assertFalse(call(cb -> FriendshipGuard.block("1001", "2013", cb)));
        // The sticky user's cached row stays as synced after both failures: still followed, not
        // blocked.
        assertEquals(1, (int) user("2013").isFollowing);
        assertEquals(0, (int) user("2013").isBlocked);

        // not_found: the unknown user's record goes
        CachedUser gone = new CachedUser();
        // Inserted by hand so that a cached row exists to be removed; 9999 is not a user the
        // server knows, so it answers not_found.
        gone.ownerPk = "1001";
        gone.pk = "9999";
        gone.isFollowing = 1;
        dao.insert(gone);
        assertFalse(call(cb -> FollowActions.unfollow("1001", "9999", cb)));
        assertNull(user("9999"));

        // the status lookup fails after an ok answer: the answer is trusted
        FollowActions.unfollow("1001", "2011", results::add);
        // Polls for up to about five seconds (500 × 10 ms) until the server drops the edge. This
        // ensures the unfollow's ok answer is in before the server starts failing, so only the
        // status lookup that follows it fails.
        for (int i = 0; i < 500 && server.isFollowing("1001", "2011"); i++) Thread.sleep(10);
        server.setFailing(true);
        // This call bypasses call(), so the count is set by hand: two sticky answers and the 9999
        // answer come first, which makes this the fourth.
        TestSupport.tickUntil(() -> results.size() == 4);
        assertEquals(0, (int) user("2011").isFollowing);

        // an answer that is not ok
        assertFalse(call(cb -> FollowActions.follow("2006", cb)));
        // The server is still failing from the step above, so both answers are failures.
        assertFalse(call(cb -> FriendshipGuard.unblock("1001", "2006", cb)));
        // The single true is the 2011 unfollow, counted as a success although its status lookup
        // failed.
        assertEquals(Arrays.asList(false, false, false, true, false, false), results);
    }
}
