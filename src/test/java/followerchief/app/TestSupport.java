/*
 * Gathers the steps the Robolectric tests share: the stub server and the configuration URL it
 * serves, pumping the main looper until a condition holds, applying fetched configuration as the
 * splash does, logging in, syncing lists and taking the next started activity. Every waiting
 * helper goes through idleUntil, so its 10-second limit bounds them all.
 */
package followerchief.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.evvirex.App;
import com.evvirex.Util.AppSettings;
import com.evvirex.backgroundtasks.automation.AutomationScheduler;
import com.google.android.gms.tasks.Task;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import privateAPI.callbacks.ChallengeCallback;
import privateAPI.models.input.SignatureData;
import privateAPI.services.AccountApiService;
import privateAPI.social.FollowersSync;
import privateAPI.social.LoginHelper;
import stubserver.StubServer;

/** Shared test steps: the stub server, the configuration the splash applies, a logged-in account. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stub server on a free port and points the remote configuration at it. */
    public static StubServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests read baseUrl and configUrl rather than
        // a fixed address.
        StubServer server = StubServer.start(0);
        System.setProperty("remote.config.url", server.configUrl());
        return server;
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round runs the queued main-looper tasks, then sleeps 10 ms so other threads can
            // post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs anything posted in the same round, so callers see a settled looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fetches the remote configuration and applies it as the splash screen does. */
    public static void applyConfig() throws InterruptedException {
        Task<Boolean> fetch = App.getInstance().configFetcher.fetchAndActivate();
        idleUntil(fetch::isComplete);
        // The settings below are read only once the fetch task has completed.
        AccountApiService.setEndpointConfig(AppSettings.getEndpointConfig());
        AccountApiService.setHeaderConfig(AppSettings.getHeaderConfig());
        AccountApiService.setSigningConfig(AppSettings.getSigningConfig());
        AccountApiService.setRequestConfig(AppSettings.getRequestConfig());
        AutomationScheduler.setAutomationConfig(AppSettings.getAutomationConfig());
    }

    /** Logs the user in through LoginHelper; returns the error, or null on success. */
    public static VolleyError login(String username, String password) throws InterruptedException {
        // Holds the VolleyError or Boolean.TRUE; null means no answer yet, which is what the wait
        // below polls for.
        AtomicReference<Object> result = new AtomicReference<>();
        LoginHelper.login(new SignatureData(username, password), true, new ChallengeCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onError(VolleyError e) {
                result.set(e);
            }

            @Override
            public void onSuccess(boolean newUser) {
                result.set(Boolean.TRUE);
            }
        });
        idleUntil(() -> result.get() != null);
        // A success gives null and an error gives the error itself. onStarted sets nothing, so it
        // never ends the wait.
        return result.get() instanceof VolleyError ? (VolleyError) result.get() : null;
    }

    /** As idleUntil, with the clock moving on 100 ms a round, so that delayed posts come due. */
    public static void tickUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(() -> {
            // The clock moves before each check, so even a condition that is already true costs
            // one 100 ms step.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Runs a real FollowersSync of the account's lists and waits until it has written them. */
    public static void syncLists(String pk) throws InterruptedException {
        new FollowersSync(pk, new Handler(Looper.getMainLooper()), false, null, null).start();
        // Done means the database holds at least one cached user for pk; a sync that writes none
        // times out.
        idleUntil(() -> !App.getInstance().getDatabase().cachedUserDao().getUsers(pk).isEmpty());
    }

    /** Waits for the next activity the given one starts, and takes it. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, so a second call sees the activity started
        // after it.
        return shadowOf(activity).getNextStartedActivity();
    }
}
