/*
 * Checks the history page against rows saved into the local database for account 1001. The tests
 * cover how each action and target is worded, three entries to a list row, paging older rows in,
 * merging newer ones without repeats, clearing a recycled cell, and fetching a missing user from
 * the stub server. open hosts a new HistoryFragment in a BaseActivity and idles the main looper so
 * the first page is bound. It returns the fragment's root view, which is the RecyclerView. cell
 * and text address one of the three entry views in a row by index.
 */
package com.evvirex.history;

import static followerchief.app.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvirex.App;
import com.evvirex.Util.AppUtils;
import com.evvirex.activities.BaseActivity;
import com.evvirex.history.adapter.HistoryAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import appDataRoom.data.entities.ActionDone;
import appDataRoom.model.entity.HistoryEntry;
import followerchief.app.R;
import followerchief.app.TestSupport;
import privateAPI.models.output.FalconFeed.FalconUserShortOutput;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest {
    private StubServer server;
    private HistoryFragment page;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.applyConfig();
        TestSupport.login("alice", "alice-pass");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds an unsaved entry; callers save it. The picture is set only with a username, so a null
     * username gives an entry with no user details.
     */
    private static HistoryEntry row(long time, int action, int target, String userPk, String username) {
        HistoryEntry e = new HistoryEntry();
        e.accountId = "1001";
        e.sourceType = 25;
        e.timestamp = time;
        e.actionType = action;
        e.targetType = target;
        e.user = new HistoryEntry.User();
        e.user.id = userPk;
        e.user.username = username;
        e.user.profilePicUrl = username == null ? null : "pic";
        return e;
    }

    private RecyclerView open() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        page = new HistoryFragment();
        // commitNow and then idle make sure the fragment's view exists and the first load is bound
        // before the list is returned.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) page.getView();
    }

    private static View cell(RecyclerView list, int row, int cell) {
        // Cell index 0..2 maps to item_1..item_3 of the row's holder. The row must be laid out, or
        // the holder lookup returns null.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(new int[]{R.id.item_1, R.id.item_2, R.id.item_3}[cell]);
    }

    private static String text(RecyclerView list, int row, int cell, int id) {
        TextView view = cell(list, row, cell).findViewById(id);
        // A GONE view reads as null, so a hidden field is told apart from a visible empty one.
        return view.getVisibility() == View.GONE ? null : view.getText().toString();
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void showsEachActionAndTargetThreeToARow() throws Exception {
        FalconUserShortOutput dave = AppUtils.jsonMapper.fromJson("{\"pk\":\"2001\",\"username\":\"dave\",\"profile_pic_url\":\"pic\"}", FalconUserShortOutput.class);
        HistoryEntry story = ActionDone.create("1001", null, dave, 40, 6, 25, null, "sunset", 3, 1700000100L);
        // Overriding the time to 1000 makes the story the newest entry, ahead of the rows at 990
        // down to 910.
        story.timestamp = 1000L;
        List<HistoryEntry> rows = new ArrayList<>(Arrays.asList(story,
                row(990, 0, 50, "2001", "dave"), row(980, 4, 50, "2002", "erin"), row(970, 1, 60, "2001", "dave"),
                row(960, 2, 70, "2001", "dave"), row(950, 3, 80, "2003", "frank"), row(940, 5, 101, "2003", "frank"),
                row(930, 5, 102, "2003", "frank"), row(920, 5, 103, "2003", "frank"), row(910, 5, 104, "2003", "frank")));
        rows.get(1).location = new HistoryEntry.Location();
        rows.get(1).location.name = "Central Park";
        rows.get(1).media = new HistoryEntry.Media();
        rows.get(1).media.id = "m1";
        rows.get(2).location = new HistoryEntry.Location();
        rows.get(2).location.address = "1 Main St";
        rows.get(3).subType = 10;
        // Rows 3 and 4 name a target user, so their texts say whose followers or followings.
        for (int i = 3; i <= 4; i++) {
            rows.get(i).targetUser = new HistoryEntry.User();
            rows.get(i).targetUser.username = "erin";
        }
        // A comment on a liked media by a followed user: both lookups answer yes.
        rows.get(4).subType = 12;
        rows.get(4).media = rows.get(1).media;
        rows.get(4).text = "nice";
        rows.get(6).text = "hello";
        // The literal text "null" shows no quoted line, unlike "hello" in row 6.
        rows.get(7).text = "null";
        for (HistoryEntry e : rows) e.save();
        // Entry i sits in list row i / 3, cell i % 3. Entry 5 (row 1, cell 2) hides its
        // explanation, and entry 9 lands alone in row 3.
        String[] expected = {"3 stories viewed (#sunset)", "liked (near Central Park)", "liked (near 1 Main St)",
                "followed, liked (followers of erin)", "commented, followed, liked (followings of erin)\n\"nice\"", null,
                "messaged (all followers)\n\"hello\"", "messaged (new followers)", "messaged (all followings)",
                "messaged (new followings)"};

        RecyclerView list = open();
        // The comment text depends on lookups that finish after binding, so the test waits for it
        // before checking anything.
        idleUntil(() -> text(list, 1, 1, R.id.tv_explanation).startsWith("commented"));
        // Ten entries in rows of three make four rows.
        assertEquals(4, list.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(list, i / 3, i % 3, R.id.tv_explanation));
            assertEquals(rows.get(i).user.username, text(list, i / 3, i % 3, R.id.user_name));
        }
        // The unused middle cell of the last row stays INVISIBLE, so its space is kept.
        assertEquals(View.INVISIBLE, cell(list, 3, 1).getVisibility());
        cell(list, 0, 0).findViewById(R.id.rel_user).performClick();
        // Tapping the user opens the server's base URL plus the username and a slash.
        assertEquals(server.baseUrl() + "dave/", shadowOf(page.getActivity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pagesInOlderRowsAndMergesWithoutRepeats() throws Exception {
        // 34 entries, one time unit apart and newest first.
        for (int i = 0; i < 34; i++) row(10_000 - i, 0, 40, "2001", "dave").save();
        RecyclerView list = open();
        HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
        assertEquals(10, adapter.getItemCount()); // a page of 30 entries
        // Binding row 8 loads the next page; it joins the list on the UI thread only.
        adapter.onBindViewHolder(list.findViewHolderForAdapterPosition(0), 8);
        // The load runs off the UI thread, so a pause alone must not change the count; only idling
        // the main looper lets the page join.
        Thread.sleep(500);
        assertEquals(10, adapter.getItemCount());
        // 34 entries in rows of three: ceil(34 / 3) = 12.
        idleUntil(() -> adapter.getItemCount() == 12); // 34

        // Back on the page, the newest page merges in: only the new entry is added (35).
        row(20_000, 1, 40, "2002", "erin").save();
        page.onResume();
        // 35 entries still make 12 rows; had the 30 newest been added again, the count would be
        // higher.
        assertEquals(12, adapter.getItemCount());
        // The same time for another account is another entry (36), and one more starts row 13.
        HistoryEntry otherAccount = row(20_000, 1, 40, "2002", "erin");
        otherAccount.accountId = "1002";
        // The other account's entry at the same time counts as new (36), and the next one makes
        // 37, so ceil(37 / 3) = 13.
        adapter.mergeEntries(Arrays.asList(otherAccount, row(20_001, 1, 40, "2002", "erin")));
        assertEquals(13, adapter.getItemCount());
    }

    @Test
    public void aRecycledCellShowsOnlyItsNewEntry() throws Exception {
        // A comment whose flags are looked up off the UI thread, then a message with no user or media.
        HistoryEntry comment = row(3000, 2, 60, "2001", "dave");
        // This comment's lookups start when position 0 is bound and finish after the holder has
        // been rebound.
        comment.subType = 12;
        comment.media = new HistoryEntry.Media();
        comment.media.imageUrl = "img";
        comment.save();
        row(2000, 0, 40, "2001", "dave").save();
        row(1000, 0, 40, "2001", "dave").save();
        HistoryEntry message = row(900, 5, 101, null, null);
        message.user = null;
        message.save();
        RecyclerView list = open();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // Binding one holder to position 0 and then to 1 stands in for recycling. The holder keeps
        // its adapter position, so lookups for row 0 still return it.
        list.getAdapter().onBindViewHolder(holder, 0);
        list.getAdapter().onBindViewHolder(holder, 1);
        Thread.sleep(500);
        // Lets the late lookup from the first bind post its result, which must not reach the
        // recycled cell.
        shadowOf(Looper.getMainLooper()).idle();
        View cell = holder.itemView.findViewById(R.id.item_1);
        // Empty and not null: the name view stays visible but blank, because the message has no
        // user.
        assertEquals("", text(list, 0, 0, R.id.user_name));
        assertEquals("messaged (all followers)", text(list, 0, 0, R.id.tv_explanation));
        // Neither the user area nor the image keeps a click listener from the comment.
        assertFalse(cell.findViewById(R.id.rel_user).hasOnClickListeners());
        assertFalse(cell.findViewById(R.id.iv_item).hasOnClickListeners());
    }

    @Test
    public void fetchesAMissingUserAndStoresIt() throws Exception {
        // An entry with user pk 2002 but no username or picture.
        row(5000, 1, 40, "2002", null).save();
        RecyclerView list = open();
        // Runs the main looper three seconds ahead so delayed work on it gets its turn before
        // polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idleUntil(() -> "erin".equals(text(list, 0, 0, R.id.user_name)));
        // Reading the row back shows the fetched user was saved to the database, not only
        // displayed.
        HistoryEntry stored = App.getInstance().getDatabase().historyDao().getOlderEntries("1001", 6, 25, Long.MAX_VALUE, 30).get(0);
        assertEquals("erin", stored.user.username);
        // The picture URL comes from the stub server: its base URL plus "pic/2002.png".
        assertEquals(server.baseUrl() + "pic/2002.png", stored.user.profilePicUrl);
    }
}
