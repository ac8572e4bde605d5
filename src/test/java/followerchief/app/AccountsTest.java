/*
 * Exercises challenged logins and the home page's accounts dialog against the stub server, with
 * "falcon_login_enabled" set to false. challengeAtCodeStep submits carol's credentials from the
 * login page or its add-account dialog. It steps ChallengeDialog to code entry, checking at each
 * step that the texts fit. Tests then submit a code and check where the login lands. openAccounts
 * logs users in through TestSupport and opens the accounts dialog from the menu of one
 * HomePageActivity kept for the whole test. saveHistory and aliceRows seed and count account
 * 1001's rows to check what reset and remove delete.
 */
package followerchief.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvirex.App;
import com.evvirex.CustomView.AddAccountDialog;
import com.evvirex.CustomView.ChallengeDialog;
import com.evvirex.activities.falconwebview.FalconLoginWebViewActivity;
import com.evvirex.activities.homepage.HomePageActivity;
import com.evvirex.activities.publicpage.PublicPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import appDataRoom.db.users.CachedUser;
import appDataRoom.model.entity.HistoryEntry;
import privateAPI.models.appdata.UserContext;
import privateAPI.models.appdata.UserInfo;
import privateAPI.models.input.SignatureData;
import stubserver.StubServer;

/** A challenged login through ChallengeDialog; the accounts dialog of the home page. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private StubServer server;
    private PublicPageActivity page;
    private HomePageActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // The flag is set on the server before applyConfig; a later config change needs another
        // applyConfig, as the web challenge test does.
        server.setConfig("falcon_login_enabled", "false");
        TestSupport.applyConfig();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Presses a button of the latest AlertDialog (after checking its message), then lets delayed work run. */
    private static void answer(String message, int button) {
        // A ClassCastException here means the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is checked before the button is pressed, so answering the wrong dialog fails
        // the test.
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).contains(message));
        dialog.getButton(button).performClick();
        // Runs the work that the button click posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Logs carol in from the login page (or its add-account dialog) and answers the challenge up to its code step. */
    private Dialog challengeAtCodeStep(boolean addAccount, int method) throws Exception {
        page = Robolectric.buildActivity(PublicPageActivity.class).setup().get();
        View form = page.getWindow().getDecorView();
        if (addAccount) {
            AddAccountDialog add = new AddAccountDialog(page);
            add.showAddAccount(page);
            add.show();
            // The add-account dialog uses the same field ids, so only the root view searched
            // changes.
            form = add.getWindow().getDecorView();
        }
        type(form, R.id.Falcon_user_name, "carol");
        type(form, R.id.Falcon_password, "carol-pass");
        form.findViewById(R.id.bt_login).performClick();
        // Login answers asynchronously, so the test waits until the latest dialog is the
        // challenge.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ChallengeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup methods = dialog.findViewById(R.id.radio_group);
        assertReadable(dialog);
        dialog.findViewById(R.id.bt_next).performClick();
        // The first next loads the verification choices, two radio buttons here.
        TestSupport.idleUntil(() -> methods.getChildCount() == 2);
        assertReadable(dialog);
        // The choice with id 100 is checked by default; the caller's id, 100 or 101 in these
        // tests, replaces it.
        assertEquals(100, methods.getCheckedRadioButtonId());
        methods.check(method);
        dialog.findViewById(R.id.bt_next).performClick();
        // The code step has been reached once ly_code is visible.
        TestSupport.idleUntil(() -> dialog.findViewById(R.id.ly_code).getVisibility() == View.VISIBLE);
        assertReadable(dialog);
        return dialog;
    }

    /** The step's texts show whole: the header beside the close icon, the explanation in two lines, each choice in one. */
    private static void assertReadable(Dialog dialog) {
        // Idling first lets pending layout finish before edges and line counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView header = dialog.findViewById(R.id.top_header);
        // The header's right edge must not pass the close icon's left edge.
        assertTrue(header.getRight() <= dialog.findViewById(R.id.iv_close).getLeft());
        assertTrue(header.getLineCount() <= 2 && ((TextView) dialog.findViewById(R.id.tv_explanation)).getLineCount() <= 2);
        RadioGroup methods = dialog.findViewById(R.id.radio_group);
        for (int i = 0; i < methods.getChildCount(); i++) {
            // Each choice fits on one line.
            assertEquals(1, ((TextView) methods.getChildAt(i)).getLineCount());
        }
    }

    private static void submit(Dialog dialog, String code) {
        // Types into et_six_digit and presses next, the same button that advanced the earlier
        // steps.
        type(dialog.getWindow().getDecorView(), R.id.et_six_digit, code);
        dialog.findViewById(R.id.bt_next).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void challengedLoginByPhoneLandsHome() throws Exception {
        Dialog dialog = challengeAtCodeStep(false, 100);
        // The explanation names the masked phone number the code went to.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.tv_explanation).contains("+******00"));
        // lastCode returns the code the stub server issued for carol.
        submit(dialog, server.lastCode("carol"));
        TestSupport.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(HomePageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // After the challenge, carol's id 1003 is the current user.
        assertEquals("1003", UserContext.getInstance().getCurrentUser());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addedAccountPassesByEMail() throws Exception {
        Dialog dialog = challengeAtCodeStep(true, 101);
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.tv_explanation).contains("c***@example.com"));
        submit(dialog, server.lastCode("carol"));
        // Through the add-account path, 1003 joins the list of user ids.
        TestSupport.idleUntil(() -> UserContext.getInstance().getUserIDs().contains("1003"));
        assertEquals(page.getString(R.string.add_account_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongCodeClosesOrOpensTheWebChallenge() throws Exception {
        Dialog dialog = challengeAtCodeStep(false, 100);
        // A wrong code with the web challenge off closes the dialog and shows challenge_error.
        submit(dialog, "12345");
        TestSupport.idleUntil(() -> !dialog.isShowing());
        assertEquals(page.getString(R.string.challenge_error), ShadowToast.getTextOfLatestToast());

        // With the web challenge on, the same wrong code instead brings up an AlertDialog naming
        // carol.
        server.setConfig("web_challenge_enabled", "true");
        TestSupport.applyConfig();
        Dialog second = challengeAtCodeStep(false, 100);
        submit(second, "12345");
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        answer("carol", DialogInterface.BUTTON_POSITIVE);
        // Positive starts the web view activity for a result, with a "url" extra built from the
        // server's base URL.
        Intent web = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(FalconLoginWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "challenge/web/carol/", web.getStringExtra("url"));
        // Returning RESULT_OK with "loginsuccess" true closes the challenge that is still open.
        shadowOf(page).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra("loginsuccess", true));
        assertFalse(second.isShowing());
    }

    @Test
    public void closingAsksFirst() throws Exception {
        Dialog dialog = challengeAtCodeStep(false, 100);
        String question = page.getString(R.string.sure_to_close_challenge);
        dialog.findViewById(R.id.iv_close).performClick();
        // Negative keeps the challenge open; positive closes it.
        answer(question, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.iv_close).performClick();
        answer(question, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    /** Logs the users in (the last becomes current) and opens the accounts dialog from the home page's menu. */
    private RecyclerView openAccounts(String... users) throws Exception {
        for (String user : users) {
            // login returns null on success; with no arguments nothing is logged in and the dialog
            // is just reopened.
            assertNull(TestSupport.login(user, user + "-pass"));
        }
        // The home page is built once per test, so later calls open the dialog on the same
        // activity.
        if (home == null) {
            home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        }
        // Menu item 0 opens the accounts dialog.
        shadowOf(home).clickMenuItem(0);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_accounts);
        // Waits until every item has a child view, so row can address items by child index.
        TestSupport.idleUntil(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private static View row(RecyclerView list, int position, int id) {
        // The child index equals the adapter position only because every item is laid out.
        return list.getChildAt(position).findViewById(id);
    }

    /** Gives alice a history row at the time and a cached relation. */
    private static void saveHistory(long timestamp) {
        // Each call adds one history row for 1001 at the given time and one cached user, 2001,
        // owned by 1001.
        HistoryEntry entry = new HistoryEntry();
        entry.accountId = "1001";
        entry.timestamp = timestamp;
        entry.save();
        CachedUser user = new CachedUser();
        user.ownerPk = "1001";
        user.pk = "2001";
        App.getInstance().getDatabase().cachedUserDao().insert(user);
    }

    private static int aliceRows(String tableAndColumn) {
        // The argument supplies the table and column before "= ?", and 1001 is bound. For example,
        // "history WHERE accountId" gives "SELECT COUNT(*) FROM history WHERE accountId = ?".
        try (Cursor c = App.getInstance().getDatabase().query("SELECT COUNT(*) FROM " + tableAndColumn + " = ?", new Object[]{"1001"})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void addedAccountIsListed() throws Exception {
        RecyclerView list = openAccounts("alice");
        // With one account, position 1 is the add-account row; after adding, the list has three
        // rows: alice, bob, add.
        row(list, 1, R.id.add_account).performClick();
        View add = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(add, R.id.Falcon_user_name, "bob");
        type(add, R.id.Falcon_password, "bob-pass");
        add.findViewById(R.id.bt_login).performClick();
        TestSupport.idleUntil(() -> list.getChildCount() == 3);
        assertEquals("alice", text(list.getChildAt(0), R.id.user_name));
        assertEquals("bob", text(list.getChildAt(1), R.id.user_name));
        assertEquals(home.getString(R.string.add_account_done), ShadowToast.getTextOfLatestToast());
        // Adding an account keeps the current user at 1001.
        assertEquals("1001", UserContext.getInstance().getCurrentUser());
    }

    @Test
    public void switchingRelogsAndAnnouncesTheUser() throws Exception {
        RecyclerView list = openAccounts("bob", "alice");
        Dialog accounts = ShadowDialog.getLatestDialog();
        // Storing another password for bob means tapping him opens a relogin dialog instead of
        // switching at once.
        UserInfo.getInstance("1002").setSignatureData(new SignatureData("bob", "old-pass"));
        row(list, 0, R.id.rl_account).performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AddAccountDialog);
        Dialog relogin = ShadowDialog.getLatestDialog();
        assertEquals("bob", text(relogin.getWindow().getDecorView(), R.id.Falcon_user_name));
        // In the relogin dialog the username is fixed and disabled; only the password can be
        // typed.
        assertFalse(relogin.findViewById(R.id.Falcon_user_name).isEnabled());
        type(relogin.getWindow().getDecorView(), R.id.Falcon_password, "bob-pass");
        relogin.findViewById(R.id.bt_login).performClick();
        TestSupport.idleUntil(() -> !relogin.isShowing());
        assertEquals(home.getString(R.string.relog_account_done), ShadowToast.getTextOfLatestToast());

        // Records the "newUser" flag of each USER_CHANGED broadcast.
        List<Boolean> changes = new ArrayList<>();
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getBooleanExtra("newUser", false));
            }
        }, new IntentFilter("USER_CHANGED"));
        // With the password fixed, a second tap switches to bob, announces him with newUser true
        // and closes the dialog.
        row(list, 0, R.id.rl_account).performClick();
        TestSupport.idleUntil(() -> changes.contains(true) && !accounts.isShowing());
        assertEquals("1002", UserContext.getInstance().getCurrentUser());
    }

    @Test
    public void resetDropsTodaysHistoryAndTheLists() throws Exception {
        RecyclerView list = openAccounts("alice");
        // One row from an hour ago and one from two days ago; reset leaves one history row and no
        // cached users.
        saveHistory(System.currentTimeMillis() - 3_600_000L);
        saveHistory(System.currentTimeMillis() - 2 * 86_400_000L);
        row(list, 0, R.id.reset_account).performClick();
        answer("alice", DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> aliceRows("history WHERE accountId") == 1 && aliceRows("cached_user WHERE ownerPk") == 0);
    }

    @Test
    public void removingLeavesTheNextAccountThenTheLoginPage() throws Exception {
        RecyclerView list = openAccounts("bob", "alice");
        Dialog accounts = ShadowDialog.getLatestDialog();
        String question = home.getString(R.string.sure_remove);
        saveHistory(System.currentTimeMillis());
        // Logged in as bob then alice, so alice, the current user, is at position 1.
        row(list, 1, R.id.remove_account).performClick();
        answer(question, DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> !accounts.isShowing());
        // Only bob remains and becomes current; all of alice's rows and her UserInfo user are
        // gone.
        assertEquals(List.of("1002"), UserContext.getInstance().getUserIDs());
        assertEquals("1002", UserContext.getInstance().getCurrentUser());
        assertEquals(0, aliceRows("history WHERE accountId") + aliceRows("cached_user WHERE ownerPk"));
        assertNull(UserInfo.getInstance("1001").getUser());

        // Removing the last account opens the login page and leaves no user ids.
        row(openAccounts(), 0, R.id.remove_account).performClick();
        answer(question, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PublicPageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserContext.getInstance().getUserIDs().isEmpty());
    }
}
