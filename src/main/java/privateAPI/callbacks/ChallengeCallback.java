package privateAPI.callbacks;

import com.android.volley.VolleyError;

/**
 * Hears how a login ends; newUser is true when the account was not on this device before.
 */
public interface ChallengeCallback {
    void onStarted();

    void onError(VolleyError e);

    void onSuccess(boolean newUser);
}
