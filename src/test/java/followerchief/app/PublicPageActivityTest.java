/*
 * Drives the login screen against a stub server started afresh for each test: password sign-in, a
 * wrong password, a blank field under app status P, sign-in through the web page, and the support
 * mail whose text carries ciphered configuration. open applies the fetched configuration before
 * building the activity. signIn fills both fields and clicks login, returning before any answer
 * arrives, so tests wait on the looper for the outcome.
 */
package followerchief.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.evvirex.activities.falconwebview.FalconLoginWebViewActivity;
import com.evvirex.activities.homepage.HomePageActivity;
import com.evvirex.activities.publicpage.PublicPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import privateAPI.models.appdata.UserContext;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PublicPageActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Each test gets its own server, so configuration one test sets never reaches the next.
        server.stop();
    }

    private static PublicPageActivity open() throws InterruptedException {
        TestSupport.applyConfig();
        return Robolectric.buildActivity(PublicPageActivity.class).setup().get();
    }

    private static PublicPageActivity signIn(String username, String password) throws InterruptedException {
        PublicPageActivity page = open();
        ((EditText) page.findViewById(R.id.Falcon_user_name)).setText(username);
        ((EditText) page.findViewById(R.id.Falcon_password)).setText(password);
        page.findViewById(R.id.bt_login).performClick();
        return page;
    }

    @Test
    public void signInLandsOnHome() throws Exception {
        // nextStarted waits on the looper for the home intent that the login answer leads to.
        Intent home = TestSupport.nextStarted(signIn("alice", "alice-pass"));
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("newUser", false));
        assertEquals("1001", UserContext.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        PublicPageActivity page = signIn("alice", "wrong");
        // The toast comes only after the server answers, so the test waits until the latest toast
        // equals the bad-password text.
        TestSupport.idleUntil(() -> page.getString(R.string.error_bad_password).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void statusPWithBlankFieldAsksForBoth() throws Exception {
        server.setConfig("app_status", "P");
        // A single space counts as blank: under status P the missing-parameters toast is already
        // there right after the click, with no wait and no activity started.
        PublicPageActivity page = signIn("alice", " ");
        assertEquals(page.getString(R.string.error_missing_parameters), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void webLoginStoresAccountAndLandsOnHome() throws Exception {
        PublicPageActivity page = open();
        page.findViewById(R.id.bt_falcon_login).performClick();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(FalconLoginWebViewActivity.LOGIN_REQUEST_CODE, request.requestCode);
        // Robolectric does not launch the requested activity, so the test builds the web view
        // activity from the same intent.
        Activity web = Robolectric.buildActivity(FalconLoginWebViewActivity.class, request.intent).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "login/", url);
        // the user signs in on the page; its answer sets the session cookie
        HttpURLConnection form = (HttpURLConnection) new URL(url + "submit").openConnection();
        form.setDoOutput(true);
        form.getOutputStream().write("username=bob&password=bob-pass".getBytes(UTF_8));
        CookieManager.getInstance().setCookie(url, form.getHeaderField("Set-Cookie"));
        // Calling onPageFinished for the submit URL by hand lets the activity react as if the page
        // had loaded.
        shadowOf(view).getWebViewClient().onPageFinished(view, url + "submit");
        TestSupport.idleUntil(web::isFinishing);
        assertEquals("1002", UserContext.getInstance().getCurrentUser());
        // Handing the web activity's result code and intent back to the login page is what makes
        // the login page start the home page.
        shadowOf(page).receiveResult(request.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals(HomePageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportMailCarriesCipheredConfiguration() throws Exception {
        server.setConfig("signing_config", "{\"key\":\"k1\"}");
        PublicPageActivity page = open();
        page.findViewById(R.id.insta_icon).performClick();
        Intent mail = TestSupport.nextStarted(page).getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail text is two Base64 parts joined by a colon: the GCM IV, then the ciphertext
        // with its 128-bit tag.
        String[] sealed = mail.getStringExtra(Intent.EXTRA_TEXT).split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The AES-128 key is the first 16 bytes of the SHA-256 of k1, the key set in
        // signing_config. A wrong key or altered text makes doFinal throw.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("k1".getBytes(UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, Base64.decode(sealed[0], 0)));
        String configuration = new String(cipher.doFinal(Base64.decode(sealed[1], 0)), UTF_8);
        assertTrue(configuration, configuration.contains("\"package\":\"followerchief.app\""));
    }
}
