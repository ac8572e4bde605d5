/*
 * Shared base for the screens. onCreate sends the user to the public page and finishes the screen
 * when requiresLogin holds and UserContext has no current user, so a subclass that must run
 * without an account overrides requiresLogin to return false. showWebChallenge stores a callback,
 * shows a dialog that cannot be cancelled and, on OK, starts the web login screen for a result.
 * onActivityResult then hands that callback the "loginsuccess" flag and clears it. Only one
 * callback is held at a time, so a second call before the first result replaces the first
 * callback.
 */
package com.evvirex.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evvirex.Util.AppUtils;
import com.evvirex.activities.falconwebview.FalconLoginWebViewActivity;
import com.evvirex.activities.publicpage.PublicPageActivity;

import followerchief.app.R;
import privateAPI.callbacks.FinishedCallback;
import privateAPI.models.appdata.UserContext;

/**
 * Base of the app's screens. A screen that requires login sends the user to the login page when no
 * account is logged in.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Ties the web login screen's result back to webChallengeCallback in onActivityResult.
     */
    private static final int WEB_CHALLENGE_REQUEST_CODE = 1202;
    private FinishedCallback webChallengeCallback;

    protected boolean requiresLogin() {
        return true;
    }

    protected boolean shouldHideNavigation() {
        return false;
    }

    public BaseActivity getActivity() {
        return this;
    }

    public void showGenericError() {
        AppUtils.showMessage(getString(R.string.generic_error), R.drawable.cross_2, this);
    }

    /**
     * Tells the user why the web page opens, then shows the challenge page; the callback gets
     * whether the account was verified there.
     */
    public void showWebChallenge(String message, String username, String challengeUrl, FinishedCallback callback) {
        // Stored before the dialog shows, because the result only arrives later, in
        // onActivityResult.
        webChallengeCallback = callback;
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> startActivityForResult(
                        new Intent(this, FalconLoginWebViewActivity.class).putExtra("url", challengeUrl), WEB_CHALLENGE_REQUEST_CODE))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WEB_CHALLENGE_REQUEST_CODE && webChallengeCallback != null) {
            // A missing result intent, such as when the user leaves the web page with back, counts
            // as not verified.
            webChallengeCallback.finished(data != null && data.getBooleanExtra("loginsuccess", false));
            // Cleared so a later result with the same code does not call the callback twice.
            webChallengeCallback = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses still run the rest of their own onCreate after this returns, so they check
        // isFinishing to stop early, as HomePageActivity does.
        if (requiresLogin() && UserContext.getInstance().getCurrentUser() == null) {
            startActivity(new Intent(this, PublicPageActivity.class));
            finish();
        }
    }
}
