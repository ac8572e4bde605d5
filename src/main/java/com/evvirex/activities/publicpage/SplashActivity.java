/*
 * Gates app start-up: it checks Play Services and connectivity, fetches remote configuration,
 * applies it to AccountApiService and AutomationScheduler, then chooses where to go. The chain is
 * onPostCreate, checkPlayServices, checkConnectivity, the fetch's completion listener, and on to
 * initAndNavigate; onConfigFetched also leads into initAndNavigate. initAndNavigate may stop at a
 * version-mismatch dialog, detour through WalkthroughActivity under request 1106, show a
 * server-driven popup, or go straight to checkLogin. checkLogin sends a start with no stored user
 * to PublicPageActivity. Otherwise every stored account is settled, and once loadedCount reaches
 * the account count the current user is logged in again and HomePageActivity opens.
 */
package com.evvirex.activities.publicpage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvirex.App;
import com.evvirex.CustomView.MyProgressDialog;
import com.evvirex.Model.Output.SplashPopup;
import com.evvirex.Model.Output.WalkthroughInfoContainer;
import com.evvirex.Util.AppSettings;
import com.evvirex.Util.AppUtils;
import com.evvirex.Util.NetworkUtils;
import com.evvirex.activities.BaseActivity;
import com.evvirex.activities.homepage.HomePageActivity;
import com.evvirex.activities.walkthrough.WalkthroughActivity;
import com.evvirex.backgroundtasks.automation.AutomationScheduler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import followerchief.app.R;

import privateAPI.callbacks.ChallengeCallback;
import privateAPI.social.LoginHelper;
import privateAPI.services.AccountApiService;
import privateAPI.models.appdata.UserContext;
import privateAPI.models.appdata.UserInfo;
import privateAPI.models.input.SignatureData;
import privateAPI.models.output.Containers.UserInfoContainerFalconOutput;

public class SplashActivity extends BaseActivity {

    /**
     * Counts accounts settled in the current loadAllUsers pass, whether from cache, a fetched
     * response or a failed fetch. loginCurrentUser runs when it equals the number of account IDs.
     */
    private int loadedCount = 0;

    private void checkLogin() {
        // Only the current user's record is checked here. If it holds a user, all accounts are
        // loaded; otherwise the public sign-in page opens.
        if (UserContext.getCurrentUserInfo().getUser() != null) {
            loadAllUsers();
            return;
        }

        goToPublicPage();
    }

    private void loadAllUsers() {
        // Reset so a repeated pass counts from zero. Example: three IDs, one cached and consistent
        // and two fetched. The cached one brings the count to 1, each response or error adds one
        // more, and whichever of the two arrives last reaches 3 and triggers loginCurrentUser.
        loadedCount = 0;
        int size = UserContext.getInstance().getUserIDs().size();

        for (final String id : UserContext.getInstance().getUserIDs()) {
            final UserInfo instance = UserInfo.getInstance(id);
            // A stored user is reused without a network call only when its record is consistent
            // and the force-refresh setting is not "Y". With "Y", every account is fetched from
            // the server.
            if (instance.getUser() != null && instance.getUser().isConsistent() && !"Y".equals(AppSettings.getForceUserRefresh())) {
                loadedCount++;

                if (loadedCount == size) {
                    loginCurrentUser();
                }
            } else {
                AccountApiService.getInstance().getUserInfo(
                        id,
                        id,
                        new Response.Listener<UserInfoContainerFalconOutput>() {
                            @Override
                            public final void onResponse(UserInfoContainerFalconOutput output) {
                                onUserRefreshed(instance, id, size, output);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public final void onErrorResponse(VolleyError error) {
                                onUserLoadError(size, error);
                            }
                        }
                );
            }
        }
    }

    /**
     * A failed fetch still counts toward the total, so one bad account does not hold up logging in
     * the current user. Its stored record is left unchanged.
     */
    private void onUserLoadError(int size, VolleyError volleyError) {
        this.loadedCount++;

        if (loadedCount == size) {
            loginCurrentUser();
        }
    }

    private void showPopup(final SplashPopup popup) {
        // The negative button is added only when its text is non-null and not blank; otherwise the
        // dialog has a single button.
        boolean showNegativeButton = (popup.negativeButton != null) && !"".equals(popup.negativeButton.trim());

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive button: ONE_TIME and INFORMATION continue to checkLogin. PLAY_STORE,
                // OPEN_URL and OPTIONAL_UPDATE open their target and then show the same popup
                // again, so start-up stays on it. APP_CLOSED finishes. FORCE_UPDATE opens this
                // app's store page and then finishes.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (popup.type.equals("ONE_TIME")) {
                            checkLogin();
                        } else if (popup.type.equals("PLAY_STORE")) {
                            AppUtils.openPlayStore(SplashActivity.this, popup.playStorePackage);
                            showPopup(popup);
                        } else if (popup.type.equals("OPEN_URL")) {
                            AppUtils.openUrl(SplashActivity.this, popup.url);
                            showPopup(popup);
                        } else if (popup.type.equals("APP_CLOSED")) {
                            finish();
                        } else if (popup.type.equals("FORCE_UPDATE")) {
                            AppUtils.openPlayStore(SplashActivity.this, App.getInstance().getPackageName());
                            finish();
                        } else if (popup.type.equals("OPTIONAL_UPDATE")) {
                            AppUtils.openPlayStore(SplashActivity.this, App.getInstance().getPackageName());
                            showPopup(popup);
                        } else if (popup.type.equals("INFORMATION")) {
                            checkLogin();
                        }
                        break;
                    // Negative button: ONE_TIME, APP_CLOSED and FORCE_UPDATE close the activity.
                    // PLAY_STORE and OPEN_URL close only when negativeAction is NEGATIVE_CLOSE;
                    // any other value, null included, continues to checkLogin. OPTIONAL_UPDATE and
                    // INFORMATION continue.
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (popup.type.equals("ONE_TIME")) {
                            finish();
                        } else if (popup.type.equals("PLAY_STORE")) {
                            if ("NEGATIVE_CLOSE".equals(popup.negativeAction)) {
                                finish();
                            } else if ("NEGATIVE_CONTINUE".equals(popup.negativeAction)) {
                                checkLogin();
                            } else {
                                checkLogin();
                            }
                        } else if (popup.type.equals("OPEN_URL")) {
                            if ("NEGATIVE_CLOSE".equals(popup.negativeAction)) {
                                finish();
                            } else if ("NEGATIVE_CONTINUE".equals(popup.negativeAction)) {
                                checkLogin();
                            } else {
                                checkLogin();
                            }
                        } else if (popup.type.equals("APP_CLOSED")) {
                            finish();
                        } else if (popup.type.equals("FORCE_UPDATE")) {
                            finish();
                        } else if (popup.type.equals("OPTIONAL_UPDATE")) {
                            checkLogin();
                        } else if (popup.type.equals("INFORMATION")) {
                            checkLogin();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (!showNegativeButton) {
            builder.setMessage(popup.message)
                    .setPositiveButton(popup.positiveButton, onClickListener);
        } else {
            builder.setMessage(popup.message)
                    .setPositiveButton(popup.positiveButton, onClickListener)
                    .setNegativeButton(popup.negativeButton, onClickListener);
        }

        AlertDialog dialog = builder.create();
        // Back presses and outside taps cannot dismiss the dialog, so one of its buttons decides
        // how start-up proceeds.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onTaskComplete(Task task) {
        initAndNavigate();
    }

    /**
     * The counter rises even for an empty response. The stored user is replaced only when the
     * response reports it consistent, but the logged username is updated and the record cached
     * whenever a user came back.
     */
    private void onUserRefreshed(UserInfo userInfo, String id, int size, UserInfoContainerFalconOutput responseWithUser) {
        loadedCount++;

        if (responseWithUser != null && responseWithUser.getUser() != null) {
            if(responseWithUser.isUserConsistent()) {
                userInfo.setUser(responseWithUser.getUser());
            }
            userInfo.getLogged_user().setUsername(responseWithUser.getUser().getUsername());
            UserInfo.cache(id);
        }

        if (loadedCount == size) {
            loginCurrentUser();
        }
    }

    /**
     * Both outcomes open HomePageActivity and finish the splash. Success passes the newUser flag;
     * failure passes the exception's message as errorMessage instead of keeping the user here.
     */
    private void reloginUser(SignatureData signatureData) {
        MyProgressDialog.showProgress(getActivity());

        LoginHelper.loginWithUser(UserContext.getInstance().getCurrentUser(), true, signatureData, true, new ChallengeCallback() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(boolean newUser) {
                MyProgressDialog.hideProgress(getActivity());
                Intent intent = new Intent(getApplicationContext(), HomePageActivity.class);
                intent.putExtra("newUser", newUser);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(VolleyError exception) {
                MyProgressDialog.hideProgress(getActivity());
                Intent intent = new Intent(getApplicationContext(), HomePageActivity.class);
                if (exception != null) {
                    intent.putExtra("errorMessage", exception.getMessage());
                }
                startActivity(intent);
                finish();
            }
        });
    }

    private void showVersionMismatch(String text) {
        // A null or blank server message falls back to the version_mismatch string. The OK button
        // only finishes the activity, so start-up ends here.
        if (text == null || "".equals(text.trim())) {
            text = getString(R.string.version_mismatch);
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(text)
                .setPositiveButton(R.string.ok, onClickListener);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Forwards a finished configuration task; the task itself is never inspected, so both success
     * and failure lead to initAndNavigate.
     */
    public static void onConfigFetched(SplashActivity splashActivity, Task task) {
        splashActivity.onTaskComplete(task);
    }

    private void checkConnectivity() {
        if (NetworkUtils.isConnected()) {
            // Registering the listener with this activity means the Tasks API removes it when the
            // activity stops. The return skips the offline branch below.
            App.getInstance().configFetcher.fetchAndActivate().addOnCompleteListener(this, new ConfigFetchListener(this));
            return;
        }

        MyProgressDialog.hideProgress(getActivity());
        showConnectionError();
    }

    private void initAndNavigate() {

        // The fetched configuration is pushed into the API service and the scheduler before any
        // request that checkLogin may trigger. Status "N" then stops start-up at the mismatch
        // dialog.
        AccountApiService.setEndpointConfig(AppSettings.getEndpointConfig());
        AccountApiService.setHeaderConfig(AppSettings.getHeaderConfig());
        AccountApiService.setSigningConfig(AppSettings.getSigningConfig());
        AccountApiService.setRequestConfig(AppSettings.getRequestConfig());
        AutomationScheduler.setAutomationConfig(AppSettings.getAutomationConfig());

        if (AppSettings.getAppStatus().equals("N")) {
            MyProgressDialog.hideProgress(getActivity());
            showVersionMismatch(AppSettings.getVersionMessage());
            return;
        }

        final WalkthroughInfoContainer walkthroughInfoContainer = AppSettings.getWalkthroughInfo();
        // The walkthrough comes back through onActivityResult under request 1106, which resumes at
        // showPopupOrContinue whatever its result code.
        if (walkthroughInfoContainer != null && walkthroughInfoContainer.showableAfterSplash()) {
            final Intent intent = new Intent(this, WalkthroughActivity.class);
            intent.setAction("SPLASH");
            startActivityForResult(intent, 1106);
        } else {
            showPopupOrContinue();
        }
    }

    private void showPopupOrContinue() {
        SplashPopup prefSplashPopup = AppSettings.getSplashPopup();
        // Only a stored popup that reports itself consistent is shown, and its buttons then decide
        // whether checkLogin follows. With no usable popup, start-up goes straight to checkLogin.
        if (prefSplashPopup != null && prefSplashPopup.isConsistent()) {
            MyProgressDialog.hideProgress(getActivity());
            showPopup(prefSplashPopup);
            return;
        }

        checkLogin();
    }

    private void goToPublicPage() {
        // -1 means no initial version is stored yet, so the constant is written only the first
        // time this path runs; later runs keep the stored value.
        if (AppUtils.getInitialVersion() == -1) {
            AppUtils.setInitialVersion(19955);
        }
        startActivity(new Intent(getApplicationContext(), PublicPageActivity.class));
        finish();
    }

    private void loginCurrentUser() {
        // Uses the signature data stored for the current user ID, not the data of any other loaded
        // account.
        reloginUser(UserInfo.getInstance(UserContext.getInstance().getCurrentUser()).getSignatureData(true));
    }

    private void showConnectionError() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        checkConnectivity();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.connection_check)
                .setPositiveButton(R.string.retry, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is not shown when the activity is already finishing. Retry runs the
        // connectivity check again, which can show this dialog again.
        if(!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1106) {
            showPopupOrContinue();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Stays up across the asynchronous chain until a later step hides it; onPostCreate runs
        // after onCreate has set the layout.
        MyProgressDialog.showProgress(getActivity());

         // Connectivity and configuration are checked only when Play Services reports success.
         if (checkPlayServices()) {
            checkConnectivity();
        }
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    // Google Play Services
    public boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false. When the error is user-resolvable, the
        // platform's resolution dialog is shown, and cancelling it finishes the splash.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // 2404 is the request code of the resolution dialog
                googleAPI
                        .getErrorDialog(this, result, 2404, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .show();
            }
            return false;
        }
        return true;
    }
}
