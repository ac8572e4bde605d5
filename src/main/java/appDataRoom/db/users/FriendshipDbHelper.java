/*
 * Writes the local result of one-off follow, unfollow, block and removal actions through App's
 * shared database; each call runs on the caller's thread.
 */
package appDataRoom.db.users;

import com.evvirex.App;

import privateAPI.callbacks.FinishedCallback;

/**
 * Writes the outcome of single follow-state actions and account removal or reset to the local
 * records.
 */
public class FriendshipDbHelper {

    public static void removeUser(String owner, String target) {
        App.getInstance().getDatabase().cachedUserDao().deleteUser(owner, target);
    }

    public static void removeFollowing(String owner, String target) {
        // Stamps changeTime with now, so the changed user moves to the top of the newest-first
        // lists; without an existing row nothing changes.
        App.getInstance().getDatabase().cachedUserDao().setFollowing(owner, target, 0, System.currentTimeMillis());
    }

    public static void addFollowing(String owner, String target) {
        App.getInstance().getDatabase().cachedUserDao().setFollowing(owner, target, 1, System.currentTimeMillis());
    }

    /**
     * Reports true when the target had a record to update.
     */
    public static void markBlocked(String account, String target, FinishedCallback callback) {
        int rows = App.getInstance().getDatabase().cachedUserDao().markBlocked(account, target);
        // The callback runs at once, on the same thread as the update.
        callback.finished(rows > 0);
    }

    public static void deleteUserData(String owner) {
        App.getInstance().getDatabase().cachedUserDao().deleteAll(owner);
        // Removes both the relations and the history of the account, while resetUserData below
        // keeps the history.
        App.getInstance().getDatabase().historyDao().deleteAll(owner);
    }

    public static void resetUserData(String owner) {
        App.getInstance().getDatabase().cachedUserDao().deleteAll(owner);
    }
}
