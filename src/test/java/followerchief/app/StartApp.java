package followerchief.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README.md): the app from its launcher against the stub server, one PNG per screen in target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowPlayServices.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        String user = System.getProperty("start.user");
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        for (int screen = 1; ; screen++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            Intent service = shadowOf(activity.getApplication()).getNextStartedService();
            if (service != null) {
                // The services the screen starts run too (the home page's first sync), as the system would run them.
                ProcessForegroundService sync = Robolectric.buildService(ProcessForegroundService.class, service).create().startCommand(0, 1).get();
                TestSupport.idleUntil(() -> shadowOf(sync).isStoppedBySelf());
            }
            save(activity, screen);
            if (activity instanceof HomePageActivity || activity instanceof PublicPageActivity && user == null) {
                return;
            }
            if (activity instanceof PublicPageActivity) {
                ((EditText) activity.findViewById(R.id.Falcon_user_name)).setText(user);
                ((EditText) activity.findViewById(R.id.Falcon_password)).setText(System.getProperty("start.password", ""));
                activity.findViewById(R.id.bt_login).performClick();
                Activity page = activity;
                TestSupport.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
                if (shadowOf(page).peekNextStartedActivity() == null) {
                    System.out.println("login failed: " + ShadowToast.getTextOfLatestToast());
                    return;
                }
            }
            intent = TestSupport.nextStarted(activity);
        }
    }

    private static void save(Activity activity, int screen) throws Exception {
        TestSupport.idleUntil(() -> true);
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file);
    }
}
