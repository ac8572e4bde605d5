/*
 * Keeps users fetched during this process in memory only, grouped by app user and keyed by pk;
 * nothing is written to storage.
 */
package privateAPI.models.appdata;

import java.util.HashMap;
import java.util.Map;

import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

public class WorkingMemory {

    // The users fetched in this process, by app user and then by pk.
    private static final Map<String, Map<String, FalconUserShortOutput>> users = new HashMap<>();

    public static synchronized void addUser(String appUser, FalconUserShortOutput user) {
        Map<String, FalconUserShortOutput> appUsers = users.get(appUser);
        if (appUsers == null) {
            appUsers = new HashMap<>();
            users.put(appUser, appUsers);
        }
        // A second user with the same pk within that app user replaces the first.
        appUsers.put(user.getPk(), user);
    }

    public static synchronized void removeUsers(String appUser) {
        users.remove(appUser);
    }
}
