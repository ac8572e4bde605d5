/*
 * Checks story automation (slot 6) against a StubServer set to no request delay and a limit of
 * three reels. The first run must view reels for a tag, a location and a user's followers, and
 * write six history rows. After a stop and a restart, the second run must find those reels already
 * seen, write nothing and end on its own.
 */
package com.evvirex.backgroundtasks.automation;

import static followerchief.app.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Pair;

import com.evvirex.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import appDataRoom.model.entity.HistoryEntry;
import followerchief.app.TestSupport;
import privateAPI.models.appdata.AutomationInfo;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoryAutomationTest {

    private static List<HistoryEntry> rows() {
        // Account 1001's history, read with fixed arguments and capped at 100 rows.
        return App.getInstance().getDatabase().historyDao().getOlderEntries("1001", 25, 25, Long.MAX_VALUE, 100);
    }

    @Test
    public void storyRunMarksReelsSeenWithinTheLimitAndASecondRunSkipsThem() throws Exception {
        StubServer server = TestSupport.startServer();
        server.setConfig("automation_config", "{\"requestDelayMs\":0,\"storyLimit\":3}");
        TestSupport.applyConfig();
        TestSupport.login("alice", "alice-pass");
        AutomationInfo info = AutomationInfo.getInstance("1001");
        info.setEnabled(6, true);
        // Clears the stored tags so that only the four added below drive the run.
        info.getTags().clear();
        // bob's followers are 2001 and 2015; the unknown user's followers end the second run with an error
        info.getTags().addAll(Arrays.asList(Pair.create("sunset", 40), Pair.create("5001", 50),
                Pair.create("1002", 60), Pair.create("9999", 60)));

        AutomationController.start();
        idleUntil(() -> server.hasSeen("1001", "tag:sunset"));
        idleUntil(() -> server.hasSeen("1001", "loc:5001"));
        idleUntil(() -> server.hasSeen("1001", "2001"));
        idleUntil(() -> rows().size() == 6);
        // the limit of 3 reels stops the run before 2015's
        assertFalse(server.hasSeen("1001", "2015"));
        // Two of the six rows belong to user 2005.
        assertEquals(2, rows().stream().filter(r -> r.user.id.equals("2005")).count());

        AutomationController.stop(false);
        AutomationController.start();
        // Waits five seconds of real time, so a second run that wrote rows would show it, before
        // waiting for the run to end.
        long until = System.currentTimeMillis() + 5000;
        idleUntil(() -> System.currentTimeMillis() > until);
        idleUntil(() -> !AutomationController.isRunning());
        // Still six rows: the reels seen in the first run are skipped.
        assertEquals(6, rows().size());
        assertFalse(server.hasSeen("1001", "2015"));
        server.stop();
    }
}
