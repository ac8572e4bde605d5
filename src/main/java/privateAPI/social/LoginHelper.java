/*
 * Signs accounts in through AccountApiService and records the result in the UserInfo and
 * UserContext caches. login sends the sign-in data. On success the returned user goes to the
 * FalconUserFullOutput overload of loginWithUser, which stores the user and adds it to the account
 * list. On failure the challenge page is remembered, so handleLoginError can later open
 * ChallengeDialog with it. The userId overload chooses between a session check and a password
 * login.
 */
package privateAPI.social;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvirex.App;
import com.evvirex.CustomView.AddAccountDialog;
import com.evvirex.CustomView.ChallengeDialog;
import com.evvirex.Util.AppUtils;
import com.evvirex.activities.BaseActivity;

import followerchief.app.R;

import privateAPI.callbacks.ChallengeCallback;
import privateAPI.models.appdata.UserContext;
import privateAPI.models.appdata.UserInfo;
import privateAPI.models.input.SignatureData;
import privateAPI.models.output.FalconUserFullOutput;
import privateAPI.services.AccountApiService;
import privateAPI.services.MyVolleyError;

/**
 * Signs accounts in and keeps them on the device. With autoLogin the account also becomes the
 * current one and "USER_CHANGED" is announced.
 */
public class LoginHelper {

    /**
     * The challenge page of the last login the service answered with a challenge.
     */
    private static String challengeUrl;

    public static void login(SignatureData signatureData, boolean autoLogin, ChallengeCallback callback) {
        AccountApiService.getInstance().login(signatureData,
                output -> loginWithUser(output.getUser(), autoLogin, signatureData, callback),
                error -> {
                    // Only a MyVolleyError updates the field, and one without a challenge page
                    // sets it to null. Any other failure leaves the previous value, so the field
                    // always reflects the last MyVolleyError.
                    if (error instanceof MyVolleyError)
                        challengeUrl = ((MyVolleyError) error).challengeUrl;
                    callback.onError(error);
                });
    }

    /**
     * Signs a stored account in again with its sign-in data.
     */
    public static void loginWithUser(String userId, boolean autoLogin, SignatureData signatureData, boolean relogin, ChallengeCallback callback) {
        // Either path ends in the FalconUserFullOutput overload below on success, or in
        // callback.onError on failure.
        if (signatureData == null || AppUtils.isNullOrEmpty(signatureData.getPassword())) {
            // An account signed in on the web page keeps no password: its session is checked instead.
            AccountApiService.getInstance().getUserInfo(userId, userId,
                    output -> loginWithUser(output.getUser(), autoLogin, signatureData, callback), callback::onError);
            return;
        }
        login(signatureData, autoLogin, callback);
    }

    /**
     * Keeps an account that is already signed in (e.g. after a challenge).
     */
    public static void loginWithUser(FalconUserFullOutput loggedInUser, boolean autoLogin, SignatureData signatureData, ChallengeCallback callback) {
        String pk = loggedInUser.getPk();
        UserInfo userInfo = UserInfo.getInstance(pk);
        // The same answered object is stored both as the logged-in user and as the user, and
        // UserInfo.cache then keeps it under pk.
        userInfo.setLogged_user(loggedInUser);
        userInfo.setUser(loggedInUser);
        userInfo.setSignatureData(signatureData);
        UserInfo.cache(pk);

        // Computed before addUser, so it tells whether pk was already on the device. Signing a
        // known account in again gives false.
        boolean newUser = !UserContext.getInstance().getUserIDs().contains(pk);
        UserContext.getInstance().addUser(pk);
        // Without autoLogin, the account is added but the current account stays the same and no
        // broadcast is sent.
        if (autoLogin)
            UserContext.getInstance().setCurrentUser(pk);
        UserContext.cache();

        if (autoLogin) {
            Intent intent = new Intent("USER_CHANGED");
            intent.putExtra("newUser", newUser);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        }
        // Reached whether or not autoLogin is set, and always after the caches are written.
        callback.onSuccess(newUser);
    }

    /**
     * Tells the user why a login failed.
     */
    public static void handleLoginError(BaseActivity activity, String msg, int flow, String userId, SignatureData signatureData, boolean autoLogin, ChallengeCallback callback) {
        int text;
        // Uses the challenge page saved by the last failed login, so it must run after the login
        // failure that set it. It returns before any message is shown.
        if ("challenge_required".equals(msg)) {
            ChallengeDialog dialog = new ChallengeDialog(activity);
            dialog.start(activity, signatureData, challengeUrl, autoLogin, callback);
            dialog.show();
            return;
        } else if ("bad_password".equals(msg)) {
            text = R.string.error_bad_password;
            // Flow 2 relogs a stored account: its password is asked for again.
            if (flow == 2) {
                AddAccountDialog relogin = new AddAccountDialog(activity);
                relogin.showRelogin(activity, userId);
                relogin.show();
            }
        } else if ("invalid_user".equals(msg)) {
            text = R.string.error_invalid_user;
        } else if ("login_required".equals(msg)) {
            text = R.string.error_login_required;
        } else {
            // Any other code, a null message included, falls back to the generic text.
            text = R.string.generic_error;
        }
        // The message is shown for every non-challenge case, including a bad password that also
        // opened the relogin dialog.
        AppUtils.showMessage(activity.getString(text), R.drawable.cross_2, activity);
    }
}
