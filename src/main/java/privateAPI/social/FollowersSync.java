/*
 * Downloads the full follower and following lists of one account page by page, then merges them
 * into the cached-user table. Each stored row records the account's relation flags, when it was
 * last seen and when a flag last changed. start() optionally re-marks earlier unfollowers, resets
 * the run state and launches both paged fetches side by side. Each fetch appends pages on the
 * handler and sets its done flag after the last page; maybeFinish waits for both. The merge then
 * runs on the handler: DB resets, followers merge, following merge, stale marking, then
 * UnfollowService.update and an end broadcast. An exhausted retry, a null page or cancel sets
 * finished, and maybeFinish then broadcasts a stopped end instead.
 */
package privateAPI.social;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvirex.App;
import com.evvirex.backgroundtasks.automation.ProcessForegroundService;
import com.evvirex.callbacks.CompletionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import appDataRoom.db.users.CachedUser;
import privateAPI.models.appdata.UserInfo;
import privateAPI.models.output.Containers.UserInfoContainerFalconOutput;
import privateAPI.models.output.FalconFeed.FalconUserShortOutput;
import privateAPI.models.output.FalconUserFullOutput;
import privateAPI.models.output.FollowersFalconOutput;
import privateAPI.services.AccountApiService;
import privateAPI.callbacks.ProgressCallback;
import privateAPI.services.UnfollowService;

public class FollowersSync {
    private String userId;
    private Handler handler;
    /**
     * max id of the next page to request; the empty string asks for the first page, and a retry
     * re-requests from here.
     */
    private String followersCursor;
    private String followingCursor;
    /**
     * Keyed by userId and holding only that one list; appended to on the handler so the merge
     * runnable sees every page.
     */
    private HashMap<String, ArrayList<FalconUserShortOutput>> followers;
    private boolean clearStale;
    private HashMap<String, ArrayList<FalconUserShortOutput>> following;
    /**
     * Boxed Booleans; each turns true when its list's last page arrives and is cleared again once
     * the merge is queued.
     */
    private Boolean followersDone;
    private Boolean followingDone;
    /**
     * Set by cancel, by a null page or by running out of retries; while true, arriving pages are
     * dropped and no retry starts.
     */
    private Boolean finished;
    /**
     * Base for every time stamp. The constructor sets it, and mergeFollowers sets it again just
     * before stamping.
     */
    private Long startTime;
    /**
     * Shared by both fetches, so the limit is three retries in total across followers and
     * following, not three each.
     */
    private int retryCount = 0;
    private ProgressCallback followersProgress;
    private ProgressCallback followingProgress;

    /**
     * The user lists are not created here; start() creates them, so it must run before any fetch.
     */
    public FollowersSync(String userId, Handler handler, boolean clearStale, ProgressCallback followersProgress, ProgressCallback followingProgress) {
        this.userId = userId;
        this.handler = handler;
        this.clearStale = clearStale;

        followersDone = false;
        followingDone = false;
        finished = false;
        followersCursor = "";
        followingCursor = "";
        startTime = System.currentTimeMillis();

        this.followersProgress = followersProgress;
        this.followingProgress = followingProgress;
    }

    /**
     * The progress callbacks cannot travel in the Intent, so they are handed over through static
     * fields on ProcessForegroundService before it starts. They are also replaced by the next
     * call.
     */
    public static void startSyncService(String userId, boolean deleteAll, ProgressCallback followersProgress, ProgressCallback followingProgress) {
        ProcessForegroundService.followersCallback = followersProgress;
        ProcessForegroundService.followingCallback = followingProgress;

        Intent intent = new Intent(App.getInstance(), ProcessForegroundService.class);
        intent.putExtra("mode", 2);
        intent.putExtra("pk", userId);
        intent.putExtra("deleteAll", deleteAll);
        // From API 26 a service started this way must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.getInstance().startForegroundService(intent);
        } else {
            App.getInstance().startService(intent);
        }
    }

    /**
     * Stores this run's following list. New accounts get fresh rows; existing ones get the
     * following flag, names and picture, and all rows are written in one insertAll.
     */
    private void applyFollowingEntries(HashMap<String, CachedUser> cachedEntries) {
        ArrayList<CachedUser> entities = new ArrayList<>();

        // Must run after mergeFollowers: cachedEntries holds the same objects it updated. A user
        // who is both follower and following therefore keeps isFollower = 1 when written again
        // here.
        ArrayList<FalconUserShortOutput> userFollowing = following.get(userId);

        for (int i = 0; i < userFollowing.size(); i++) {
            FalconUserShortOutput pUser = userFollowing.get(i);

            CachedUser cachedUser = cachedEntries.get(pUser.getPk());
            if (cachedUser != null) {
                // changeTime moves only when the following flag actually flips (the reset left 2
                // on last sync's followings), so an unchanged entry keeps its original change time.
                if (cachedUser.isFollowing == null || cachedUser.isFollowing != 2) {
                    cachedUser.changeTime = (startTime - (i * 1000L));
                }

                // Position i stamps startTime - i*1000, so the first listed user gets the newest
                // time and list order survives; at i = 3 the stamp is startTime - 3000.
                cachedUser.lastSeenTime = (startTime - (i * 1000L));
                cachedUser.isFollowing = 1;
                cachedUser.fullName = pUser.getFull_name();
                cachedUser.username = pUser.getUsername();
                cachedUser.profilePicUrl = pUser.getProfile_pic_url();
                entities.add(cachedUser);
            } else {
                // An account absent from cachedEntries is neither stored nor a follower this run,
                // so isFollower starts at 0.
                CachedUser user = new CachedUser();
                user.ownerPk = userId;
                user.pk = pUser.getPk();
                user.isFollowing = 1;
                user.isBlocked = 0;
                user.isFollower = 0;
                user.isRequested = 0;
                user.lastSeenTime = startTime - (i * 1000L);
                user.changeTime = (startTime - (i * 1000L));
                user.isUnfollower = 0;
                user.fullName = pUser.getFull_name();
                user.username = pUser.getUsername();
                user.profilePicUrl = pUser.getProfile_pic_url();
                entities.add(user);
            }
        }
        App.getInstance().getDatabase().cachedUserDao().insertAll(entities);
    }

    /**
     * Requests follower pages one after another, each response asking for the next until big_list
     * is not true. The error listener either retries from followersCursor or ends the run.
     */
    private void fetchFollowers() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A retry reuses followersCursor, which still holds the failed page's max id, so
                // the fetch resumes rather than restarting. Example: two follower retries and one
                // following retry leave retryCount at 3, and the next error from either list ends
                // the run.
                if (error != null && retryCount < 3 && !finished) {
                    fetchFollowers();
                    retryCount++;
                } else {
                    if (followersProgress != null)
                        followersProgress.onFinished();

                    finished = true;
                    maybeFinish();
                }
            }
        };

        AccountApiService.getInstance().getFollowers(userId, followersCursor, userId, new Response.Listener<FollowersFalconOutput>() {
            @Override
            public void onResponse(FollowersFalconOutput output) {
                // A null page or a run already finished ends this list without setting
                // followersDone. maybeFinish is called only if finished was not yet set.
                if (output != null && !finished) {
                    if (followersProgress != null)
                        followersProgress.onProgress(output.getUsers().size());

                    // Appending on the handler keeps list changes on one thread. The merge
                    // runnable posted later by maybeFinish sits behind these appends in the same
                    // queue.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            followers.get(userId).addAll(output.getUsers());
                        }
                    });


                    // A null or false big_list marks the last page.
                    if (output.getBig_list() != null && output.getBig_list()) {
                        followersCursor = output.getNext_max_id();
                        // Passing this listener again keeps the same response and error handling
                        // for every page of the chain.
                        AccountApiService.getInstance().getFollowers(userId, output.getNext_max_id(), userId, this, errorListener);
                    } else {

                        if (followersProgress != null)
                            followersProgress.onFinished();

                        followersDone = true;
                        maybeFinish();
                    }
                } else {
                    if (followersProgress != null)
                        followersProgress.onFinished();

                    if (!finished) {
                        finished = true;
                        maybeFinish();
                    }
                }
            }
        }, errorListener);
    }

    /**
     * Same paging, retry and ending rules as fetchFollowers, for the following list. It shares
     * retryCount and finished with that fetch.
     */
    private void fetchFollowing() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && retryCount < 3 && !finished) {
                    // A retry resumes from followingCursor, the max id of the page that failed.
                    fetchFollowing();
                    retryCount++;
                } else {
                    if (followingProgress != null)
                        followingProgress.onFinished();

                    finished = true;
                    maybeFinish();
                }
            }
        };
        AccountApiService.getInstance().getFollowing(userId, followingCursor, userId, new Response.Listener<FollowersFalconOutput>() {
            @Override
            public void onResponse(FollowersFalconOutput output) {
                if (output != null && !finished) {
                    if (followingProgress != null)
                        followingProgress.onProgress(output.getUsers().size());

                    // Posted to the same handler as the merge, so every page is in the list before
                    // the merge reads it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            following.get(userId).addAll(output.getUsers());
                        }
                    });

                    if (output.getBig_list() != null && output.getBig_list()) {
                        followingCursor = output.getNext_max_id();
                        AccountApiService.getInstance().getFollowing(userId, output.getNext_max_id(), userId, this, errorListener);
                    } else {
                        if (followingProgress != null)
                            followingProgress.onFinished();

                        followingDone = true;
                        maybeFinish();
                    }
                } else {
                    if (followingProgress != null)
                        followingProgress.onFinished();

                    if (!finished) {
                        finished = true;
                        maybeFinish();
                    }
                }
            }
        }, errorListener);
    }

    /**
     * Called after each list ends or the run stops. It broadcasts a stopped end, or queues the
     * merge once both lists are complete; in other cases it does nothing.
     */
    private void maybeFinish() {
        // finished with either list incomplete means the run was cut short, so the end broadcast
        // carries stopped=true and nothing is written.
        if (finished && (!followersDone || !followingDone)) {
            Intent intent = new Intent("AYSNC_TASK_ENDED_BROADCAST");
            intent.putExtra("stopped", true);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        } else if (followersDone && followingDone) {
            // Clearing the flags first means a later call cannot queue the merge a second time.
            followersDone = false;
            followingDone = false;

            Intent intent = new Intent("AYSNC_TASK_STARTED_BROADCAST");
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The resets run before both merges, and the merges compare flags against 2 to
                    // decide whether changeTime moves. This order is what lets them tell
                    // carried-over entries from changed ones.
                    App.getInstance().getDatabase().cachedUserDao().resetFollowers(userId);
                    App.getInstance().getDatabase().cachedUserDao().resetFollowing(userId);

                    // Followers first: applyFollowingEntries builds on the map this returns.
                    HashMap<String, CachedUser> cachedEntries = mergeFollowers();
                    applyFollowingEntries(cachedEntries);

                    // staleBefore comes from the longer list so that it sits below the oldest
                    // stamp of both lists. It uses startTime as reset inside mergeFollowers.
                    ArrayList<FalconUserShortOutput> longerList = (followers.get(userId).size()) > (following.get(userId).size()) ? followers.get(userId) : following.get(userId);

                    // Every row written this run is stamped later than staleBefore. With 250
                    // followers, 100 following and startTime T, staleBefore is T - 250000, while
                    // the oldest stamp is T - 249000.
                    Long staleBefore = startTime - (longerList.size() * 1000L);
                    App.getInstance().getDatabase().cachedUserDao().markStaleFollowers(staleBefore, userId);
                    App.getInstance().getDatabase().cachedUserDao().markStaleFollowing(staleBefore, userId);

                    // The end broadcast and the refresh time are only written once
                    // UnfollowService.update reports completion.
                    UnfollowService.update(userId, new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            Intent intent = new Intent("AYSNC_TASK_ENDED_BROADCAST");
                            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                            UserInfo info = UserInfo.getInstance(userId);
                            info.setLastRefreshTime(System.currentTimeMillis());
                            UserInfo.cache(userId);
                        }
                    });
                }
            });
        }
    }

    /**
     * Loads every stored row for userId into a map by pk and applies the follower list to it. It
     * writes the touched rows and returns the whole map, follower updates included, for
     * applyFollowingEntries.
     */
    private HashMap<String, CachedUser> mergeFollowers() {
        ArrayList<CachedUser> usersToUpdate = new ArrayList<>();
        List<CachedUser> storedUsers = App.getInstance().getDatabase().cachedUserDao().getUsers(userId);
        HashMap<String, CachedUser> cachedEntries = new HashMap<>();

        for (CachedUser entry : storedUsers) {
            cachedEntries.put(entry.pk, entry);
        }

        // startTime is taken afresh here, after the DB reads, and the following merge and the
        // stale cut-off both use this value.
        startTime = System.currentTimeMillis();

        ArrayList<FalconUserShortOutput> userFollowers = followers.get(userId);

        for (int i = 0; i < userFollowers.size(); i++) {
            FalconUserShortOutput pUser = userFollowers.get(i);

            CachedUser cachedUser = cachedEntries.get(pUser.getPk());
            if (cachedUser != null) {
                // changeTime moves unless the flag is still 2 from the reset, i.e. the account was
                // already a follower; the lastSeenTime stamp always moves.
                if (cachedUser.isFollower == null || cachedUser.isFollower != 2) {
                    cachedUser.changeTime = (startTime - (i * 1000L));
                }
                cachedUser.lastSeenTime = (startTime - (i * 1000L));
                cachedUser.isFollower = 1;
                cachedUser.fullName = pUser.getFull_name();
                cachedUser.username = pUser.getUsername();
                cachedUser.profilePicUrl = pUser.getProfile_pic_url();
                usersToUpdate.add(cachedUser);
                cachedEntries.put(pUser.getPk(), cachedUser);
            } else {
                CachedUser user = new CachedUser();
                user.ownerPk = userId;
                user.pk = pUser.getPk();
                user.isFollower = 1;
                user.isRequested = 0;
                user.isBlocked = 0;
                user.isFollowing = 0;
                user.lastSeenTime = startTime - (i * 1000L);
                user.changeTime = (startTime - (i * 1000L));
                user.isUnfollower = 0;
                user.fullName = pUser.getFull_name();
                user.username = pUser.getUsername();
                user.profilePicUrl = pUser.getProfile_pic_url();
                usersToUpdate.add(user);
                // Putting the new row into the map lets applyFollowingEntries update it instead of
                // creating a second row for a mutual account.
                cachedEntries.put(pUser.getPk(), user);

            }
        }

        // Only accounts seen in this run's follower list are written here; other stored rows stay
        // as the resets left them.
        App.getInstance().getDatabase().cachedUserDao().insertAll(usersToUpdate);
        return cachedEntries;
    }

    /**
     * Prepares and launches one run. Call it on a thread where the database may be used, as it
     * queries the DAO directly when clearStale is set.
     */
    public void start() {
        if (clearStale) {
            // The ids are read before clearUnfollowers runs. Each one is then looked up again and
            // written back with isUnfollower = 1.
            List<String> unfollowers = App.getInstance().getDatabase().cachedUserDao().getUnfollowers(userId);
            App.getInstance().getDatabase().cachedUserDao().clearUnfollowers(userId);

            for (int i = 0; i < unfollowers.size(); i++) {
                // This local userId shadows the field; the owning account is this.userId in the
                // lines below.
                String userId = unfollowers.get(i);
                CachedUser user = App.getInstance().getDatabase().cachedUserDao().getUser(this.userId, userId);
                if (user != null) {
                    // changeTime is stamped only when the stored row is not already marked 1, and
                    // older positions get earlier stamps (i*1000 ms back).
                    if (user.isUnfollower == null || user.isUnfollower != 1) {
                        user.changeTime = (System.currentTimeMillis() - (i * 1000L));
                        user.isUnfollower = 1;
                        App.getInstance().getDatabase().cachedUserDao().insert(user);
                    }
                } else {
                    // An id with no stored row gets a new row with every relation flag 0 except
                    // isUnfollower.
                    user = new CachedUser();
                    user.ownerPk = this.userId;
                    user.pk = userId;
                    user.isFollower = 0;
                    user.isRequested = 0;
                    user.isBlocked = 0;
                    user.isFollowing = 0;
                    user.lastSeenTime = System.currentTimeMillis() - (i * 1000L);
                    user.changeTime = System.currentTimeMillis() - (i * 1000L);
                    user.isUnfollower = 1;
                    App.getInstance().getDatabase().cachedUserDao().insert(user);
                }
            }
        }


        if (followers == null) {
            followers = new HashMap<>();
        }

        if (following == null) {
            following = new HashMap<>();
        }

        followers.put(userId, new ArrayList<>());
        following.put(userId, new ArrayList<>());

        // Runs alongside the sync and is not waited for; with a null error listener a failure
        // leaves the cached UserInfo as it was.
        AccountApiService.getInstance().getUserInfo(userId, userId, new Response.Listener<UserInfoContainerFalconOutput>() {
            public void onResponse(UserInfoContainerFalconOutput userInfoOutput) {
                FalconUserFullOutput output = userInfoOutput.getUser();

                UserInfo user = UserInfo.getInstance(userId);
                user.setUser(output);
                UserInfo.cacheAsync(userId);
            }
        }, null);

        // Reset before fetching so that flags, cursors and retries from a previous run cannot
        // carry into this one.
        followingDone = false;
        followersDone = false;
        finished = false;
        followersCursor = "";
        followingCursor = "";
        retryCount = 0;

        // Both fetches are asynchronous, so the two lists download at the same time.
        fetchFollowers();
        fetchFollowing();
    }

    /**
     * Acts only once. In-flight pages are dropped, and maybeFinish broadcasts a stopped end unless
     * both lists had already finished.
     */
    public void cancel() {
        if (!finished) {
            finished = true;
            maybeFinish();
        }
    }
}
