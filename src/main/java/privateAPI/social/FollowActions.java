/*
 * Follows and unfollows an account through AccountApiService. After an "ok" reply it waits 300 ms
 * and reads the friendship status again to confirm the change. Only then does it update the local
 * friendship store via FriendshipDbHelper and report true through FinishedCallback. A non-"ok"
 * status, a request error, or a confirmation that still shows the old relationship reports false;
 * the last case goes through the shared error listener with a "spam" error. If the confirmation
 * request itself fails, the change is assumed done and is recorded locally.
 */
package privateAPI.social;

import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import appDataRoom.db.users.FriendshipDbHelper;
import privateAPI.models.appdata.UserContext;
import privateAPI.models.output.FalconFeed.FalconFollowUnfollowOutput;
import privateAPI.models.output.FalconFeed.FalconFriendshipStatusOutput;
import privateAPI.services.AccountApiService;
import privateAPI.services.MyVolleyError;
import privateAPI.callbacks.FinishedCallback;

public class FollowActions {
    /**
     * userId is the acting account and targetId the one to drop. The errorListener is shared by
     * the unfollow request and a failed confirmation, so every failure path reports false through
     * it.
     */
    public static void unfollow(String userId, String targetId, FinishedCallback callback) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.finished(false);

                // A "not_found" error message removes the target from the local data of
                // UserContext's current user, not userId. The callback has already been told false
                // by then.
                if (error != null && error.getMessage() != null && error.getMessage().equals("not_found"))
                    FriendshipDbHelper.removeUser(UserContext.getInstance().getCurrentUser(), targetId);
            }
        };

        // targetId comes before userId in this call, while getFriendshipStatus below takes userId
        // first.
        AccountApiService.getInstance().unfollowUser(targetId, userId, new Response.Listener<FalconFollowUnfollowOutput>() {
            @Override
            public void onResponse(FalconFollowUnfollowOutput output) {
                if (output.getStatus().equals("ok")) {
                    // new Handler() binds to the looper of the thread running this response
                    // listener. The 300 ms delay runs on that thread before the confirming status
                    // request.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AccountApiService.getInstance().getFriendshipStatus(userId, targetId, new Response.Listener<FalconFriendshipStatusOutput>() {
                                @Override
                                public void onResponse(FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
                                    // Only a non-null output with following == true counts as
                                    // failure. A null output or a null following flag falls
                                    // through to success.
                                    if (falconFriendshipStatusOutput != null && falconFriendshipStatusOutput.getFollowing() != null && falconFriendshipStatusOutput.getFollowing()) {
                                        errorListener.onErrorResponse(new MyVolleyError("spam", null));
                                    } else {
                                        FriendshipDbHelper.removeFollowing(userId, targetId);

                                        if (callback != null)
                                            callback.finished(true);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failed confirmation request still counts as done: the
                                    // local following row is removed and true is reported.
                                    FriendshipDbHelper.removeFollowing(userId, targetId);
                                    if (callback != null)
                                        callback.finished(true);
                                }
                            });
                        }
                    }, 300);
                } else {
                    // Any status other than "ok" reports false and leaves the local store
                    // untouched.
                    if (callback != null)
                        callback.finished(false);
                }

            }
        }, errorListener);
    }

    /**
     * Plain delegate: follow always acts as UserContext's current user.
     */
    public static void followAsCurrentUser(String targetId, FinishedCallback callback) {
        follow(targetId, callback);
    }

    public static void follow(String targetId, FinishedCallback callback) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.finished(false);
            }
        };

        // The acting account is the current user from UserContext, and it is read again at each
        // step rather than captured once.
        AccountApiService.getInstance().followUser(targetId, UserContext.getInstance().getCurrentUser(), new Response.Listener<FalconFollowUnfollowOutput>() {
            @Override
            public void onResponse(FalconFollowUnfollowOutput output) {
                if (output.getStatus().equals("ok")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AccountApiService.getInstance().getFriendshipStatus(UserContext.getInstance().getCurrentUser(), targetId, new Response.Listener<FalconFriendshipStatusOutput>() {
                                @Override
                                public void onResponse(FalconFriendshipStatusOutput falconFriendshipStatusOutput) {
                                    String currentUser = UserContext.getInstance().getCurrentUser();
                                    // Failure needs both flags present and both false. A pending
                                    // request (outgoing_request true) or a null flag counts as
                                    // success; e.g. following=false with outgoing_request=true
                                    // goes to addFollowing.
                                    if (falconFriendshipStatusOutput.getFollowing() != null &&
                                            falconFriendshipStatusOutput.getOutgoing_request() != null &&
                                            !falconFriendshipStatusOutput.getFollowing() && !falconFriendshipStatusOutput.getOutgoing_request()) {
                                        errorListener.onErrorResponse(new MyVolleyError("spam", null));
                                    } else {
                                        FriendshipDbHelper.addFollowing(currentUser, targetId);
                                        if (callback != null)
                                            callback.finished(true);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failed confirmation request still records the follow
                                    // locally and reports true.
                                    FriendshipDbHelper.addFollowing(UserContext.getInstance().getCurrentUser(), targetId);
                                    if (callback != null)
                                        callback.finished(true);
                                }
                            });
                        }
                    }, 300);

                } else {
                    if (callback != null) {
                        callback.finished(false);
                    }
                }
            }
        }, errorListener);
    }
}
