package privateAPI.social;

import android.app.Activity;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import appDataRoom.db.users.FriendshipDbHelper;
import privateAPI.models.output.FalconFeed.FalconFriendshipStatusOutput;
import privateAPI.services.AccountApiService;
import privateAPI.services.MyVolleyError;
import privateAPI.callbacks.FinishedCallback;

/**
 * Runs a server action, waits, then reads the friendship status again to decide whether the action
 * took effect. Results go to a FinishedCallback.
 */
public class FriendshipGuard {

    /**
     * Does the work off the calling thread and hands the result back on the activity's UI thread,
     * so activity must not be null.
     */
    public static void runFollowCheckAsync(final String pk, final String originPk, final Activity activity, final FinishedCallback callback) {
        new Thread(() -> runFollowCheckOnThread(pk, originPk, activity, callback)).start();
    }

    private static void runFollowCheckOnThread(String pk, String originPk, Activity activity, FinishedCallback callback) {
        FriendshipGuard.checkFollowing(pk, originPk, success -> FriendshipGuard.postFinishedOnUi(activity, callback, success));
    }

    public static void checkFollowing(final String pk, final String originPk, final FinishedCallback callback) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.finished(false);
            }
        };

        // Any request error ends with false. An ok status leads to a delayed status lookup.
        AccountApiService.getInstance().blockUser(pk, originPk, falconFriendshipStatusOutput -> {
            retryUnfollowCheckIfOk(pk, originPk, callback, errorListener, falconFriendshipStatusOutput);

        }, errorListener);
    }

    /**
     * Any status other than "ok" reports false without a second lookup.
     */
    private static void retryFollowCheckIfOk(String pk, String originPk, FinishedCallback callback, Response.ErrorListener errorListener, FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
        if (falconFriendshipStatusOutput.getStatus().equals("ok")) {
            // re-check the friendship status after a short delay
            new Handler().postDelayed(() -> checkFollowAfterRequest(pk, originPk, callback, errorListener), 300);

        } else {
            if (callback != null)
                callback.finished(false);
        }
    }

    private static void checkFollowAfterRequest(String pk, String originPk, FinishedCallback callback, Response.ErrorListener errorListener) {
        AccountApiService.getInstance().getFriendshipStatus(pk, originPk, falconFriendshipStatusOutput -> {
            evaluateBlockStatus(callback, errorListener, falconFriendshipStatusOutput);

        }, error -> {
            // A failed status lookup still reports true, because the action itself already
            // returned ok. This path assumes a non-null callback.
            finishOnError(callback, error);
        });
    }

    private static void evaluateBlockStatus(FinishedCallback callback, Response.ErrorListener error, FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
        // Fails only when both flags are present, blocking is true and there is no outgoing
        // request. A missing flag counts as success.
        if (falconFriendshipStatusOutput.getBlocking() != null &&
                falconFriendshipStatusOutput.getOutgoing_request() != null &&
                falconFriendshipStatusOutput.getBlocking() && !falconFriendshipStatusOutput.getOutgoing_request()) {
            error.onErrorResponse(new MyVolleyError("spam", null));

        } else {
            // Unlike the failure branch, this assumes a non-null callback.
            callback.finished(true);
        }
    }

    /**
     * Same threading as runFollowCheckAsync, but for the check started by checkUnfollowing.
     */
    public static void runUnfollowCheckAsync(final String pk, final String originPk, final Activity activity, final FinishedCallback callback) {
        new Thread(() -> runUnfollowCheckOnThread(pk, originPk, activity, callback)).start();
    }

    private static void runUnfollowCheckOnThread(String pk, String originPk, Activity activity, FinishedCallback callback) {
        FriendshipGuard.checkUnfollowing(pk, originPk, success -> FriendshipGuard.postUnfollowFinishedOnUi(activity, callback, success));
    }

    public static void checkUnfollowing(final String pk, final String originPk, final FinishedCallback callback) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.finished(false);
            }
        };

        AccountApiService.getInstance().unblockUser(pk, originPk, falconFriendshipStatusOutput -> {
            retryFollowCheckIfOk(pk, originPk, callback, errorListener, falconFriendshipStatusOutput);

        }, errorListener);
    }

    private static void retryUnfollowCheckIfOk(String pk, String originPk, FinishedCallback callback, Response.ErrorListener errorListener, FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
        if (falconFriendshipStatusOutput.getStatus().equals("ok")) {
            // re-check the friendship status after a short delay
            new Handler().postDelayed(() -> checkUnfollowAfterRequest(pk, originPk, callback, errorListener), 300);

        } else {
            if (callback != null)
                callback.finished(false);
        }
    }

    private static void checkUnfollowAfterRequest(String pk, String originPk, FinishedCallback callback, Response.ErrorListener errorListener) {
        AccountApiService.getInstance().getFriendshipStatus(pk, originPk, falconFriendshipStatusOutput -> {
            evaluateStatusAndStore(callback, errorListener, pk, originPk, falconFriendshipStatusOutput);
        }, error -> {
            fallbackToDatabase(pk, originPk, callback, error);
        });
    }

    private static void evaluateStatusAndStore(FinishedCallback callback, Response.ErrorListener errorListener, String pk, String originPk, FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
        // If both flags are present and both are false, the change did not show up, so report
        // false with a "spam" error. Otherwise the local record is written before success is
        // reported.
        if (falconFriendshipStatusOutput.getBlocking() != null &&
                falconFriendshipStatusOutput.getOutgoing_request() != null &&
                !falconFriendshipStatusOutput.getBlocking() && !falconFriendshipStatusOutput.getOutgoing_request()) {
            errorListener.onErrorResponse(new MyVolleyError("spam", null));

        } else {
            // The stored result is ignored. Success is reported once markBlocked calls back.
            FriendshipDbHelper.markBlocked(pk, originPk, aBoolean -> {
                finishUnfollowWithResult(callback, aBoolean);
            });
        }
    }

    /**
     * The status is unavailable, yet the local record is still written and success reported,
     * because the action itself returned ok.
     */
    private static void fallbackToDatabase(String pk, String originPk, FinishedCallback callback, VolleyError error) {
        FriendshipDbHelper.markBlocked(pk, originPk, aBoolean -> {
            finishWithResult(callback, aBoolean);
        });
    }

    /**
     * Always reports true. The stored flag is not consulted.
     */
    private static void finishUnfollowWithResult(FinishedCallback callback, Boolean aBoolean) {
        if (callback != null)
            callback.finished(true);
    }

    /**
     * No null check here, so the callback handed to postUnfollowFinishedOnUi must not be null.
     */
    private static void finishUnfollowWith(FinishedCallback callback, boolean result) {
        callback.finished(result);
    }

    private static void finishOnError(FinishedCallback callback, VolleyError error) {
        callback.finished(true);
    }

    private static void finishWithResult(FinishedCallback callback, Boolean aBoolean) {
        if (callback != null)
            callback.finished(true);
    }

    private static void finishWith(FinishedCallback callback, boolean result) {
        callback.finished(result);
    }

    /**
     * runOnUiThread runs the action at once if already on the UI thread and queues it otherwise.
     */
    private static void postFinishedOnUi(Activity activity, FinishedCallback callback, boolean result) {
        activity.runOnUiThread(() -> finishWith(callback, result));
    }

    private static void postUnfollowFinishedOnUi(Activity activity, FinishedCallback callback, boolean result) {
        activity.runOnUiThread(() -> finishUnfollowWith(callback, result));
    }
}
