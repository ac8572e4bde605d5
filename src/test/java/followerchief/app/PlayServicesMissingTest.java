/*
 * Starts the splash screen with no Play services shadow and checks that a dialog is showing once
 * setup ends, and that cancelling it leaves the splash finishing with no activity started.
 */
package followerchief.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.evvirex.activities.publicpage.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** No Play services shadow here: under Robolectric the device has none that is valid. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesMissingTest {

    @Test
    public void resolutionDialogShowsAndCancelCloses() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        // Idling the main looper runs what the cancel posted before the finishing check is made.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
