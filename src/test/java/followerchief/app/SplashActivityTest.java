/*
 * Drives the splash screen with Play services reported present and a fresh stub server for each
 * test, following each route it can take: the login page, a relogin to home, the version dialog,
 * the walkthrough, every popup type with each button, and the offline retry dialog. dialogAfter
 * waits for a new dialog and message reads its text. click presses a button and then idles the
 * looper, so the button's effects land before the checks.
 */
package followerchief.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.evvirex.Util.AppSettings;
import com.evvirex.activities.homepage.HomePageActivity;
import com.evvirex.activities.publicpage.PublicPageActivity;
import com.evvirex.activities.publicpage.SplashActivity;
import com.evvirex.activities.walkthrough.WalkthroughActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import privateAPI.models.appdata.UserInfo;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class SplashActivityTest {

    /**
     * These are outcome strings for the popup cases: LOGIN is a finishing splash that started the
     * login page, and STORE is the prefix of a store link.
     */
    private static final String LOGIN = "finish:" + PublicPageActivity.class.getName();
    private static final String STORE = "market://details?id=";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static AlertDialog dialogAfter(Dialog before) throws InterruptedException {
        // Waits until the latest dialog is a different object, so a dialog left by an earlier
        // start is not taken; passing null accepts any dialog.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startReachesLoginPageWithServerConfig() throws Exception {
        SplashActivity splash = start();
        assertEquals(PublicPageActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
        // The endpoint base URL being the server's base plus api/ shows that the fetched
        // configuration was applied.
        assertEquals(server.baseUrl() + "api/", AppSettings.getEndpointConfig().baseUrl);
    }

    @Test
    public void storedAccountIsReloggedAndLandsOnHome() throws Exception {
        TestSupport.applyConfig();
        assertNull(TestSupport.login("alice", "alice-pass"));
        // bob, the current account, signed in on the web page: no password is kept, his session is checked.
        assertNull(TestSupport.login("bob", "bob-pass"));
        // With bob's signature data cleared and 1002 cached, no password is kept, so the relogin
        // forced by force_user_refresh has to rest on his session.
        UserInfo.getInstance("1002").setSignatureData(null);
        UserInfo.cache("1002");
        server.setConfig("force_user_refresh", "Y");
        Intent home = TestSupport.nextStarted(start());
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        // An absent errorMessage extra shows that home was reached without an error.
        assertNull(home.getStringExtra("errorMessage"));
    }

    @Test
    public void statusNShowsVersionDialogAndOkCloses() throws Exception {
        server.setConfig("app_status", "N");
        server.setConfig("version_message", "Update please");
        SplashActivity splash = start();
        AlertDialog dialog = dialogAfter(null);
        assertEquals("Update please", message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void walkthroughOnAFreshInstallShowsPagesOnceThenContinues() throws Exception {
        server.setConfig("walkthrough_info", "{\"id\":7,\"models\":[{\"title\":\"One\",\"text\":\"a\"},"
                + "{\"title\":\"Two\",\"text\":\"b\"},{\"title\":\"Three\",\"text\":\"c\"}]}");
        SplashActivity splash = start();
        // peek waits without taking the intent. The walkthrough start is then seen both as a
        // for-result start and as a plain started activity.
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(request.intent, shadowOf(splash).getNextStartedActivity());
        WalkthroughActivity walk = Robolectric.buildActivity(WalkthroughActivity.class, request.intent).setup().get();
        assertFalse(walk.isFinishing());
        Button skip = walk.findViewById(R.id.bt_skip);
        LinearLayout dots = walk.findViewById(R.id.ly_dots);
        // Three models give three dots, and the button reads skip until the last page.
        assertEquals(3, dots.getChildCount());
        assertEquals(walk.getString(R.string.skip), skip.getText().toString());
        ((ViewPager) walk.findViewById(R.id.pager)).setCurrentItem(2);
        // On page 2, the last one, dot 2 is black and the others are gray, and the button reads
        // done.
        assertEquals(R.drawable.dot_black, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dot_gray, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(walk.getString(R.string.done), skip.getText().toString());
        skip.performClick();
        assertTrue(walk.isFinishing());
        // Done finishes the walkthrough and marks it as not showable after splash, which the
        // second start at the end relies on.
        assertFalse(AppSettings.getWalkthroughInfo().showableAfterSplash());
        // A canceled result with no data is handed back, and the splash is expected to start the
        // login page exactly once.
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // one login page, the splash's
        assertEquals(PublicPageActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // a second start goes straight on to the login page
        assertEquals(PublicPageActivity.class.getName(), TestSupport.nextStarted(start()).getComponent().getClassName());
    }

    @Test
    public void popupTypesActAsConfigured() throws Exception {
        String[][] cases = {{"ONE_TIME", "+", LOGIN}, {"ONE_TIME", "-", "finish"},
                {"PLAY_STORE", "+", "again:" + STORE + "org.example"}, {"PLAY_STORE", "-", "finish", "NEGATIVE_CLOSE"},
                {"OPEN_URL", "+", "again:https://example.org/"},
                {"OPEN_URL", "-", LOGIN}, {"APP_CLOSED", "+", "finish"},
                {"FORCE_UPDATE", "+", "finish:" + STORE + "followerchief.app"},
                {"OPTIONAL_UPDATE", "+", "again:" + STORE + "followerchief.app"}, {"OPTIONAL_UPDATE", "-", LOGIN},
                {"INFORMATION", "+", LOGIN}};
        for (String[] c : cases) {
            server.setConfig("splash_popup", String.format("{\"type\":\"%s\",\"message\":\"m\",\"positiveButton\":\"Yes\","
                    + "\"negativeButton\":\"No\",\"negativeAction\":\"%s\",\"playStorePackage\":\"org.example\","
                    + "\"url\":\"https://example.org/\"}", c[0], c.length > 3 ? c[3] : ""));
            // The previous case's dialog is noted so that dialogAfter waits for this start's own
            // popup.
            Dialog before = ShadowDialog.getLatestDialog();
            SplashActivity splash = start();
            AlertDialog dialog = dialogAfter(before);
            click(dialog, c[1].equals("+") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            Intent started = shadowOf(splash).getNextStartedActivity();
            // finish wins over again, and again means the latest dialog is no longer the one that
            // was clicked.
            String got = (splash.isFinishing() ? "finish" : ShadowDialog.getLatestDialog() != dialog ? "again" : "stay")
                    + (started == null ? "" : ":" + (started.getData() != null ? started.getData() : started.getComponent().getClassName()));
            // The message names the case, such as OPEN_URL-, so a failure shows which one it was.
            assertEquals(c[0] + c[1], c[2], got);
        }
    }

    @Test
    public void offlineShowsRetryDialogAndRetryGoesOn() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network makes the device look offline; the real network info is kept so it
        // can be restored before retry.
        shadowOf(manager).setActiveNetworkInfo(null);
        SplashActivity splash = start();
        AlertDialog dialog = dialogAfter(null);
        assertEquals(splash.getString(R.string.connection_check), message(dialog));
        // Restoring the network before retry lets the second check pass and the splash go on to
        // the login page.
        shadowOf(manager).setActiveNetworkInfo(online);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PublicPageActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
    }
}
