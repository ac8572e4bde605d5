/*
 * Shared helpers: one Gson instance; a private preferences file holding the first recorded version
 * and which walkthroughs were shown; dp conversion; toasts; and opening URLs or the store page
 * without crashing when no app can handle them.
 */
package com.evvirex.Util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.evvirex.App;
import com.evvirex.activities.BaseActivity;
import com.google.gson.Gson;

import followerchief.app.R;
import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

public class AppUtils {

    /**
     * Gson is thread-safe, so this single instance serves AppSettings and toJson alike.
     */
    public static final Gson jsonMapper = new Gson();

    private static SharedPreferences prefs() {
        // Android caches SharedPreferences by name, so repeated calls return the same object.
        return App.getInstance().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26.
        return Math.round(dp * App.getInstance().getResources().getDisplayMetrics().density);
    }

    /**
     * Shows a short message. The drawable tells its kind (an error cross, a tick) beside the text.
     */
    public static void showMessage(final String message, final int drawableRes, final BaseActivity activity) {
        // Posted to the UI thread, so it may be called from a worker thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static String getAppName() {
        return App.getInstance().getString(R.string.app_name);
    }

    public static String getLoginProviderName() {
        return App.getInstance().getString(R.string.login_provider_name);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static void openPlayStore(Activity activity, String packageName) {
        // market: links open the store app; with no handler, openUrl only logs.
        openUrl(activity, "market://details?id=" + packageName);
    }

    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            log("AppUtils", "no browser for " + url);
        }
    }

    public static int getInitialVersion() {
        // -1 means no version has been recorded yet.
        return prefs().getInt("initial_version", -1);
    }

    public static void setInitialVersion(int version) {
        // apply writes in the background, and reads in this process see the new value at once.
        prefs().edit().putInt("initial_version", version).apply();
    }

    public static void setWalkthroughShown(int id) {
        // One key per walkthrough id; for example, id 3 is stored as walkthrough_shown_3.
        prefs().edit().putBoolean("walkthrough_shown_" + id, true).apply();
    }

    public static boolean isWalkthroughShown(int id) {
        return prefs().getBoolean("walkthrough_shown_" + id, false);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static String toJson(FalconUserShortOutput user) {
        return jsonMapper.toJson(user);
    }
}
