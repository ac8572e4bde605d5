/*
 * Walks the app from its launcher intent one activity at a time, building each from the intent the
 * previous one started, running any service it started and saving its window as a PNG named by
 * screen number. The run ends at the home page, after also saving the accounts dialog, or at the
 * login page when no start.user property is set. With that property set, it fills the login form
 * with it and start.password, answers a challenge dialog if one shows, and follows the next
 * started activity.
 */
package followerchief.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evvirex.App;
import com.evvirex.CustomView.ChallengeDialog;
import com.evvirex.activities.homepage.HomePageActivity;
import com.evvirex.backgroundtasks.automation.ProcessForegroundService;
import com.evvirex.activities.publicpage.PublicPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The start (see README.md): the app from its launcher against the stub server, one PNG per screen in target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowPlayServices.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = TestSupport.startServer();
        String user = System.getProperty("start.user");
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        // The loop has no bound; it ends only by a return or by an exception such as idleUntil's
        // timeout.
        for (int screen = 1; ; screen++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Only the first started service is taken. It is created, given one start command and
            // waited on until it stops itself.
            Intent service = shadowOf(activity.getApplication()).getNextStartedService();
            if (service != null) {
                // The services the screen starts run too (the home page's first sync), as the system would run them.
                ProcessForegroundService sync = Robolectric.buildService(ProcessForegroundService.class, service).create().startCommand(0, 1).get();
                TestSupport.idleUntil(() -> shadowOf(sync).isStoppedBySelf());
            }
            save(activity.getWindow().getDecorView(), screen + "-" + activity.getClass().getSimpleName());
            if (activity instanceof HomePageActivity) {
                shadowOf(activity).clickMenuItem(0); // the accounts dialog, from the action bar
                save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen + "-accounts");
            }
            // && binds tighter than ||, so this stops on home, or on the login page when no user
            // is given.
            if (activity instanceof HomePageActivity || activity instanceof PublicPageActivity && user == null) {
                return;
            }
            if (activity instanceof PublicPageActivity) {
                ((EditText) activity.findViewById(R.id.Falcon_user_name)).setText(user);
                ((EditText) activity.findViewById(R.id.Falcon_password)).setText(System.getProperty("start.password", ""));
                activity.findViewById(R.id.bt_login).performClick();
                Activity page = activity;
                // Login has ended once the page has started an activity or any toast text exists;
                // page is a final copy of activity for use in the lambdas.
                BooleanSupplier ended = () -> shadowOf(page).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null;
                // The first wait also ends on a challenge dialog; once the dialog is answered, a
                // wait on ended alone follows.
                TestSupport.idleUntil(() -> ended.getAsBoolean() || ShadowDialog.getLatestDialog() instanceof ChallengeDialog);
                if (ShadowDialog.getLatestDialog() instanceof ChallengeDialog) {
                    answerChallenge(ShadowDialog.getLatestDialog(), server, user, screen);
                    TestSupport.idleUntil(ended);
                }
                // No started activity means login ended on a toast; its text is printed and the
                // run stops without failing.
                if (shadowOf(page).peekNextStartedActivity() == null) {
                    System.out.println("login failed: " + ShadowToast.getTextOfLatestToast());
                    return;
                }
            }
            intent = TestSupport.nextStarted(activity);
        }
    }

    /** Takes the challenge dialog through its steps (the phone, then the code the stub sent), one PNG a step. */
    private static void answerChallenge(Dialog dialog, StubServer server, String user, int screen) throws Exception {
        View view = dialog.getWindow().getDecorView();
        RadioGroup methods = view.findViewById(R.id.radio_group);
        save(view, screen + "-challenge-1");
        view.findViewById(R.id.bt_next).performClick();
        // Each Next click is followed by a wait on what it reveals: a filled method list, then the
        // visible code layout, then the dialog closing.
        TestSupport.idleUntil(() -> methods.getChildCount() > 0);
        save(view, screen + "-challenge-2");
        view.findViewById(R.id.bt_next).performClick();
        TestSupport.idleUntil(() -> view.findViewById(R.id.ly_code).getVisibility() == View.VISIBLE);
        save(view, screen + "-challenge-3");
        ((EditText) view.findViewById(R.id.et_six_digit)).setText(server.lastCode(user));
        view.findViewById(R.id.bt_next).performClick();
        TestSupport.idleUntil(() -> !dialog.isShowing());
    }

    private static void save(View view, String name) throws Exception {
        // An always-true condition makes idleUntil drain the main looper once before drawing.
        TestSupport.idleUntil(() -> true);
        View root = view.getRootView();
        // The root view's laid-out size sets the bitmap size, and the PNG is written at full
        // quality.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        // mkdirs creates target/screenshots on first use; a file with the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file);
    }
}
