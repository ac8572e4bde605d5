/*
 * Holds, as one process-wide object, the device's account pks, the current account and two
 * switches. It is read from shared preferences on the first getInstance and then lives in memory;
 * setters and addUser change only that memory until cache or cacheAsync writes the whole object
 * back as JSON, while remove writes at once.
 */
package privateAPI.models.appdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvirex.App;
import com.evvirex.Util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts on this device, the current one, and the per-device switches. Kept as JSON in shared preferences.
 */
public class UserContext {

    private static UserContext instance;

    private String currentUser;
    private List<String> userIDs = new ArrayList<>();
    private boolean autoRefreshListsEnabled = true;
    private boolean automationsOrScedulerClosed = false;

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("user_context", Context.MODE_PRIVATE);
    }

    public static synchronized UserContext getInstance() {
        if (instance == null) {
            String json = prefs().getString("context", null);
            instance = json == null ? new UserContext() : AppUtils.jsonMapper.fromJson(json, UserContext.class);
        }
        return instance;
    }

    public static UserInfo getCurrentUserInfo() {
        String current = getInstance().getCurrentUser();
        // With no current account this returns a fresh UserInfo that is neither registered nor
        // stored, so edits made to it are lost.
        return current == null ? new UserInfo() : UserInfo.getInstance(current);
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    public List<String> getUserIDs() {
        return userIDs;
    }

    /**
     * Keeps each pk once, in first-added order; like the setters it does not persist anything.
     */
    public void addUser(String pk) {
        if (!userIDs.contains(pk)) {
            userIDs.add(pk);
        }
    }

    public boolean getAutoRefreshListsEnabled() {
        return autoRefreshListsEnabled;
    }

    public boolean getAutomationsOrSchedulerClosed() {
        return automationsOrScedulerClosed;
    }

    /**
     * Removes the account. Answers whether it was the current one; the current account is then cleared.
     */
    public static boolean remove(String pk) {
        UserContext context = getInstance();
        context.userIDs.remove(pk);
        // pk must not be null; comparing from pk also copes with a null currentUser. The account's
        // UserInfo and AutomationInfo records are left in place.
        boolean wasCurrent = pk.equals(context.currentUser);
        if (wasCurrent) {
            context.currentUser = null;
        }
        cache();
        return wasCurrent;
    }

    public static synchronized void cache() {
        prefs().edit().putString("context", AppUtils.jsonMapper.toJson(getInstance())).commit();
    }

    public static void cacheAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cache();
            }
        }).start();
    }
}
