/*
 * Static helpers that keep per-account follower data current after a sync, using AccountApiService
 * reads and the cachedUserDao. loadMedia sends one likers request per recent media item and
 * gathers the user ids, which refreshLikers then writes as likers. fetchUnfollowTime reads the
 * same media list for its oldest timestamp. Every result comes back through a callback, with null
 * standing for failure.
 */
package privateAPI.services;

import com.evvirex.App;
import com.evvirex.callbacks.CompletionCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privateAPI.callbacks.FinishedCallback;
import privateAPI.callbacks.ResultCallback;
import privateAPI.models.output.FalconFeed.FalconUserShortOutput;
import privateAPI.models.output.MediaOutput;

public class UnfollowService {

    /**
     * Runs after a sync's merge: an unfollower who follows again leaves the new unfollowers list.
     */
    public static void update(String pk, CompletionCallback callback) {
        com.evvirex.App.getInstance().getDatabase().cachedUserDao().clearRefollowers(pk);
        // Always called after the clear; this method has no error path.
        callback.onComplete();
    }

    /**
     * Stores which users of account pk liked its recent media (CachedUser.isLiker), so the ghost
     * lists can tell the ones who did not. userIds is loadMedia's answer; null stores nothing.
     */
    public static void refreshLikers(String pk, List<String> userIds, FinishedCallback callback) {
        if (userIds != null) {
            App.getInstance().getDatabase().cachedUserDao().setLikers(pk, userIds);
        }
        // finished(false) tells the caller that nothing was stored.
        callback.finished(userIds != null);
    }

    /**
     * The users who liked account pk's recent media, or null when they can't all be loaded.
     */
    public static void loadMedia(String pk, ResultCallback<List<String>> callback) {
        AccountApiService.getInstance().getUserMedia(pk, pk, output -> {
            Set<String> likers = new HashSet<>();
            // The counter starts one above the item count, so the done.run() after the loop is
            // needed to reach zero. This keeps the result from firing while requests are still
            // being queued, and lets an empty media list deliver an empty list at once. Example:
            // with 3 items, pending starts at 4, and the three answers plus the trailing call
            // bring it to 0.
            int[] pending = {output.getItems().size() + 1};
            // A single failed likers request makes the whole result null, even if the other
            // requests succeeded.
            boolean[] failed = {false};
            Runnable done = () -> {
                // The result is delivered once, on the call that brings the counter to zero. The
                // HashSet merges a user who liked several media into one id.
                if (--pending[0] == 0) callback.onResult(failed[0] ? null : new ArrayList<>(likers));
            };
            for (MediaOutput.Media media : output.getItems()) {
                AccountApiService.getInstance().getMediaLikers(media.getId(), pk, likersOutput -> {
                    for (FalconUserShortOutput user : likersOutput.getUsers()) likers.add(user.getPk());
                    done.run();
                }, error -> {
                    failed[0] = true;
                    done.run();
                });
            }
            done.run();
        }, error -> callback.onResult(null));
    }

    /**
     * The time (seconds) the recent media reach back to, that is when the oldest was taken: modes 7
     * and 8 take the ghosts whose relation changed since then. null (no media, or an error) leaves the
     * mass service's default.
     */
    public static void fetchUnfollowTime(String pk, ResultCallback<Long> callback) {
        AccountApiService.getInstance().getUserMedia(pk, pk, output -> {
            Long oldest = null;
            for (MediaOutput.Media media : output.getItems()) {
                // Keeps the smallest taken_at. For example, 1700, 1500 and 1600 give 1500. With no
                // media it stays null.
                if (oldest == null || media.getTaken_at() < oldest) oldest = media.getTaken_at();
            }
            callback.onResult(oldest);
        }, error -> callback.onResult(null));
    }
}
