/*
 * Blocks and unblocks an account through AccountApiService. After an "ok" status it waits 300 ms
 * and reads the friendship status again to confirm. block and unblock report through
 * FinishedCallback on whatever thread the responses arrive on. The Async variants start them on a
 * new thread and hand the result to the Activity's UI thread. A confirmed block is also stored
 * with FriendshipDbHelper.markBlocked; unblock does not touch local data. A confirmation that
 * still shows the old state reports false through a "spam" error, while a failed confirmation
 * request reports true.
 */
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

public class FriendshipGuard {

    /**
     * activity must be non-null, since the result is delivered through its runOnUiThread.
     */
    public static void blockAsync(final String pk, final String originPk, final Activity activity, final FinishedCallback callback) {
        new Thread(() -> blockOnThread(pk, originPk, activity, callback)).start();
    }

    private static void blockOnThread(String pk, String originPk, Activity activity, FinishedCallback callback) {
        FriendshipGuard.block(pk, originPk, success -> FriendshipGuard.postBlockFinishedOnUi(activity, callback, success));
    }

    /**
     * The errorListener serves the block request and a failed confirmation alike, so both report
     * false when callback is non-null.
     */
    public static void block(final String pk, final String originPk, final FinishedCallback callback) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.finished(false);
            }
        };

        // blockUser replies with a friendship status object, whose status field decides whether
        // confirmation follows.
        AccountApiService.getInstance().blockUser(pk, originPk, falconFriendshipStatusOutput -> {
            confirmBlockIfOk(pk, originPk, callback, errorListener, falconFriendshipStatusOutput);

        }, errorListener);
    }

    /**
     * Starts the unblock confirmation only on "ok"; any other status reports false. new Handler()
     * uses the looper of the thread running the response listener.
     */
    private static void confirmUnblockIfOk(String pk, String originPk, FinishedCallback callback, Response.ErrorListener errorListener, FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
        if (falconFriendshipStatusOutput.getStatus().equals("ok")) {
            // re-check the friendship status after a short delay
            new Handler().postDelayed(() -> confirmUnblock(pk, originPk, callback, errorListener), 300);

        } else {
            if (callback != null)
                callback.finished(false);
        }
    }

    /**
     * pk is passed first to the status call here, the same order as in the unblock request.
     */
    private static void confirmUnblock(String pk, String originPk, FinishedCallback callback, Response.ErrorListener errorListener) {
        AccountApiService.getInstance().getFriendshipStatus(pk, originPk, falconFriendshipStatusOutput -> {
            evaluateUnblockStatus(callback, errorListener, falconFriendshipStatusOutput);

        }, error -> {
            finishOnError(callback, error);
        });
    }

    /**
     * The unblock counts as not applied only when blocking is true and outgoing_request is false,
     * both present. Null flags count as success.
     */
    private static void evaluateUnblockStatus(FinishedCallback callback, Response.ErrorListener error, FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
        if (falconFriendshipStatusOutput.getBlocking() != null &&
                falconFriendshipStatusOutput.getOutgoing_request() != null &&
                falconFriendshipStatusOutput.getBlocking() && !falconFriendshipStatusOutput.getOutgoing_request()) {
            error.onErrorResponse(new MyVolleyError("spam", null));

        } else {
            callback.finished(true);
        }
    }

    /**
     * Same threading as blockAsync, but for unblock.
     */
    public static void unblockAsync(final String pk, final String originPk, final Activity activity, final FinishedCallback callback) {
        new Thread(() -> unblockOnThread(pk, originPk, activity, callback)).start();
    }

    /**
     * Wraps the result so it reaches callback on the UI thread instead of the network callback's
     * thread.
     */
    private static void unblockOnThread(String pk, String originPk, Activity activity, FinishedCallback callback) {
        FriendshipGuard.unblock(pk, originPk, success -> FriendshipGuard.postUnblockFinishedOnUi(activity, callback, success));
    }

    /**
     * Mirror of block; only the confirmation and what runs after it differ.
     */
    public static void unblock(final String pk, final String originPk, final FinishedCallback callback) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.finished(false);
            }
        };

        AccountApiService.getInstance().unblockUser(pk, originPk, falconFriendshipStatusOutput -> {
            confirmUnblockIfOk(pk, originPk, callback, errorListener, falconFriendshipStatusOutput);

        }, errorListener);
    }

    /**
     * Starts the block confirmation only on "ok"; any other status reports false.
     */
    private static void confirmBlockIfOk(String pk, String originPk, FinishedCallback callback, Response.ErrorListener errorListener, FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
        if (falconFriendshipStatusOutput.getStatus().equals("ok")) {
            // re-check the friendship status after a short delay
            new Handler().postDelayed(() -> confirmBlock(pk, originPk, callback, errorListener), 300);

        } else {
            if (callback != null)
                callback.finished(false);
        }
    }

    /**
     * A failed status request does not count as failure: fallbackToDatabase stores the block
     * anyway.
     */
    private static void confirmBlock(String pk, String originPk, FinishedCallback callback, Response.ErrorListener errorListener) {
        AccountApiService.getInstance().getFriendshipStatus(pk, originPk, falconFriendshipStatusOutput -> {
            evaluateStatusAndStore(callback, errorListener, pk, originPk, falconFriendshipStatusOutput);
        }, error -> {
            fallbackToDatabase(pk, originPk, callback, error);
        });
    }

    /**
     * The block counts as not applied only when blocking and outgoing_request are both present and
     * both false; e.g. blocking=null goes on to markBlocked. Otherwise the block is stored and
     * success is reported from markBlocked's callback.
     */
    private static void evaluateStatusAndStore(FinishedCallback callback, Response.ErrorListener errorListener, String pk, String originPk, FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
        if (falconFriendshipStatusOutput.getBlocking() != null &&
                falconFriendshipStatusOutput.getOutgoing_request() != null &&
                !falconFriendshipStatusOutput.getBlocking() && !falconFriendshipStatusOutput.getOutgoing_request()) {
            errorListener.onErrorResponse(new MyVolleyError("spam", null));

        } else {
            FriendshipDbHelper.markBlocked(pk, originPk, stored -> {
                finishBlockWithResult(callback, stored);
            });
        }
    }

    /**
     * Used when confirmation could not be fetched: the block is recorded locally and true is
     * reported.
     */
    private static void fallbackToDatabase(String pk, String originPk, FinishedCallback callback, VolleyError error) {
        FriendshipDbHelper.markBlocked(pk, originPk, stored -> {
            finishWithResult(callback, stored);
        });
    }

    /**
     * Reports true whatever stored holds.
     */
    private static void finishBlockWithResult(FinishedCallback callback, Boolean stored) {
        if (callback != null)
            callback.finished(true);
    }

    /**
     * No null check here, so the callback handed to postUnblockFinishedOnUi must not be null.
     */
    private static void finishUnblockWith(FinishedCallback callback, boolean result) {
        callback.finished(result);
    }

    /**
     * A failed unblock confirmation request is reported as success.
     */
    private static void finishOnError(FinishedCallback callback, VolleyError error) {
        callback.finished(true);
    }

    /**
     * Same outcome as finishBlockWithResult: true whatever stored holds.
     */
    private static void finishWithResult(FinishedCallback callback, Boolean stored) {
        if (callback != null)
            callback.finished(true);
    }

    /**
     * No null check, so blockAsync's callback must not be null.
     */
    private static void finishBlockWith(FinishedCallback callback, boolean result) {
        callback.finished(result);
    }

    /**
     * runOnUiThread runs at once when already on the UI thread and otherwise posts to it.
     */
    private static void postBlockFinishedOnUi(Activity activity, FinishedCallback callback, boolean result) {
        activity.runOnUiThread(() -> finishBlockWith(callback, result));
    }

    private static void postUnblockFinishedOnUi(Activity activity, FinishedCallback callback, boolean result) {
        activity.runOnUiThread(() -> finishUnblockWith(callback, result));
    }
}
