/*
 * Keeps one object per account pk, loaded from shared preferences the first time its pk is asked
 * for and handed out again after that, so all callers share and edit the same copy. Setters change
 * only memory; cache writes that copy as JSON under the pk, cacheAsync does so on a new thread,
 * and remove drops both the memory and the stored copy.
 */
package privateAPI.models.appdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvirex.App;
import com.evvirex.Util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import privateAPI.models.input.SignatureData;
import privateAPI.models.output.FalconUserFullOutput;

/**
 * What the app keeps of one account: the logged-in user, its profile, its sign-in data and when its lists
 * were last refreshed. Kept as JSON in shared preferences under the account's pk.
 */
public class UserInfo {

    /**
     * Only touched inside the synchronized static methods; the objects it holds are edited through
     * their setters without a lock.
     */
    private static final Map<String, UserInfo> instances = new HashMap<>();

    private FalconUserFullOutput logged_user;
    private FalconUserFullOutput user;
    private SignatureData signatureData;
    private long lastRefreshTime;

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    public static synchronized UserInfo getInstance(String pk) {
        UserInfo info = instances.get(pk);
        if (info == null) {
            String json = prefs().getString(pk, null);
            // An unknown pk gets a blank object that is still registered, so a later cache(pk)
            // stores it.
            info = json == null ? new UserInfo() : AppUtils.jsonMapper.fromJson(json, UserInfo.class);
            instances.put(pk, info);
        }
        return info;
    }

    public FalconUserFullOutput getUser() {
        return user;
    }

    public void setUser(FalconUserFullOutput user) {
        this.user = user;
    }

    public FalconUserFullOutput getLogged_user() {
        return logged_user;
    }

    public void setLogged_user(FalconUserFullOutput logged_user) {
        this.logged_user = logged_user;
    }

    public SignatureData getSignatureData() {
        return signatureData;
    }

    /**
     * The sign-in data for a relogin; with forRelogin and nothing stored, an empty one for the logged-in user name.
     */
    public SignatureData getSignatureData(boolean forRelogin) {
        // E.g. nothing stored, forRelogin true and logged_user named u1 gives new
        // SignatureData("u1", ""), which is not kept; with forRelogin false the stored value,
        // possibly null, comes back.
        if (signatureData == null && forRelogin && logged_user != null) {
            return new SignatureData(logged_user.getUsername(), "");
        }
        return signatureData;
    }

    public void setSignatureData(SignatureData signatureData) {
        this.signatureData = signatureData;
    }

    /**
     * Prefers user over logged_user and falls back to "", so callers never get null.
     */
    public String checkNullAndGetName() {
        if (user != null && user.getUsername() != null) {
            return user.getUsername();
        }
        return logged_user != null && logged_user.getUsername() != null ? logged_user.getUsername() : "";
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public static synchronized void cache(String pk) {
        prefs().edit().putString(pk, AppUtils.jsonMapper.toJson(getInstance(pk))).commit();
    }

    public static void cacheAsync(final String pk) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cache(pk);
            }
        }).start();
    }

    public static synchronized void remove(String pk) {
        instances.remove(pk);
        prefs().edit().remove(pk).commit();
    }
}
