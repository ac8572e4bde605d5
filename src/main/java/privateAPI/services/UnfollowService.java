package privateAPI.services;

import com.evvirex.callbacks.CompletionCallback;

import java.util.List;

import privateAPI.callbacks.FinishedCallback;
import privateAPI.callbacks.ResultCallback;

public class UnfollowService {

    /**
     * Runs after a sync's merge: an unfollower who follows again leaves the new unfollowers list.
     */
    public static void update(String pk, CompletionCallback callback) {
        com.evvirex.App.getInstance().getDatabase().cachedUserDao().clearRefollowers(pk);
        callback.onComplete();
    }

    public static void refreshLikers(String pk, List<String> userIds, FinishedCallback callback) {
        // TODO(issue 5)
    }

    public static void loadMedia(String pk, ResultCallback<List<String>> callback) {
        // TODO(issue 5)
    }

    public static void fetchUnfollowTime(String pk, ResultCallback<Long> callback) {
        // TODO(issue 5)
    }
}
