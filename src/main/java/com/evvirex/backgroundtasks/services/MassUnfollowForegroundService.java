/*
 * Foreground service that unfollows, blocks, or blocks and then unblocks a chosen set of accounts
 * for one user, one account at a time. An ACTION_START intent supplies the parameters. The service
 * then posts two tasks to its own worker thread: the first loads candidate ids from the cached
 * user database and picks the selection, and the second walks the selection through a
 * FinishedCallback that starts each next action when the previous one reports back. Progress is
 * shown in an ongoing notification with a stop action. At the end, a separate notification shows
 * the result, a local MASS_UNFOLLOW_BROADCAST is sent, and the service stops itself. A partial
 * wake lock is held from creation until destruction.
 */
package com.evvirex.backgroundtasks.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvirex.App;
import com.evvirex.CustomView.MassUnfollowDialog;
import com.evvirex.Util.AppUtils;
import com.evvirex.Util.ServiceUtils;
import com.evvirex.activities.homepage.HomePageActivity;
import com.evvirex.backgroundtasks.automation.threads.WorkerThread;

import followerchief.app.R;

import privateAPI.callbacks.FinishedCallback;
import privateAPI.social.FollowActions;
import privateAPI.social.FriendshipGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MassUnfollowForegroundService extends Service {

    /**
     * Created in onCreate and read from callbacks that may arrive on other threads, hence
     * volatile. Its handler runs the loading and processing tasks in posting order.
     */
    volatile WorkerThread workerThread;

    /**
     * These run parameters are set once from the first ACTION_START intent and are only read
     * afterwards.
     */
    int unfollowType;
    int mode;
    int count;
    String userPk;
    Long timeFilter;
    /**
     * Candidates from the database query. selectedIds is the subset actually processed, in
     * processing order.
     */
    List<String> targetUserIds;
    List<String> selectedIds;
    MassUnfollowDialog.MassUnfollowType massType;
    private PowerManager.WakeLock wakeLock;

    /**
     * Text resources default to the unfollow set. applyMassTypeTexts swaps in the block or
     * block-unblock set before any progress text is shown.
     */
    int gettingReadyTextRes = R.string.mass_unfollow_getting_ready;
    int startTextRes = R.string.mass_unfollow_start;
    int endTextRes = R.string.mass_unfollow_end;
    int abendTextRes = R.string.mass_unfollow_abend;
    int noDataTextRes = R.string.mass_unfollow_nodata;
    int headerTextRes = R.string.mass_unfollow_header;

    /**
     * With isFinal false, builds the ongoing notification with a stop action under id 424244, the
     * same id startForeground uses, so progress updates replace it. With isFinal true, it uses id
     * 424245, so the result stays visible after stopForeground(true) removes the ongoing one. With
     * notify false, the notification is only built and returned.
     */
    final Notification buildNotification(boolean notify, String text, boolean isFinal) {
        NotificationCompat.Builder notBuilder;
        Notification mNotification;

        if (isFinal) {
            Intent notificationIntent = new Intent(this, HomePageActivity.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);

            notBuilder = new NotificationCompat.Builder(this, App.getInstance().getString(R.string.not_channel_general_id))
                    .setContentTitle(getText(headerTextRes))
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.notification_white)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

            mNotification = notBuilder.build();
            if (notify) {
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                mNotificationManager.notify(424245, mNotification);
            }
        } else {
            Intent notificationIntent = new Intent(this, HomePageActivity.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);

            notBuilder = new NotificationCompat.Builder(this, App.getInstance().getString(R.string.not_channel_general_id))
                    .setContentTitle(getText(headerTextRes))
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.notification_white)
                    .setOngoing(true)
                    .addAction(R.drawable.stop, getText(R.string.stop),
                            createStopIntent())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

            mNotification = notBuilder.build();
            if (notify) {
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                mNotificationManager.notify(424244, mNotification);
            }
        }

        return mNotification;
    }

    /**
     * Delegates to ServiceUtils with this class. The meaning of the boolean argument depends on
     * ServiceUtils.
     */
    public static boolean isRunning() {
        return ServiceUtils.isServiceRunning(MassUnfollowForegroundService.class, true);
    }

    /**
     * BLOCK and BLOCK_UNBLOCK get their own texts. Every other value, including null, falls back
     * to the unfollow texts.
     */
    private void applyMassTypeTexts() {
        if (massType == MassUnfollowDialog.MassUnfollowType.BLOCK) {
            gettingReadyTextRes = R.string.mass_block_getting_ready;
            startTextRes = R.string.mass_block_start;
            endTextRes = R.string.mass_block_end;
            abendTextRes = R.string.mass_block_abend;
            noDataTextRes = R.string.mass_block_nodata;
            headerTextRes = R.string.mass_block_header;
        } else if (massType == MassUnfollowDialog.MassUnfollowType.BLOCK_UNBLOCK) {
            gettingReadyTextRes = R.string.mass_block_unblock_getting_ready;
            startTextRes = R.string.mass_block_unblock_start;
            endTextRes = R.string.mass_block_unblock_end;
            abendTextRes = R.string.mass_block_unblock_abend;
            noDataTextRes = R.string.mass_block_unblock_nodata;
            headerTextRes = R.string.mass_block_unblock_header;
        } else {
            gettingReadyTextRes = R.string.mass_unfollow_getting_ready;
            startTextRes = R.string.mass_unfollow_start;
            endTextRes = R.string.mass_unfollow_end;
            abendTextRes = R.string.mass_unfollow_abend;
            noDataTextRes = R.string.mass_unfollow_nodata;
            headerTextRes = R.string.mass_unfollow_header;
        }
    }

    /**
     * Runs on the worker thread, where database access stays off the caller's thread. mode picks
     * the query: 1 for non-followers, 6 for all following, 7 for following since timeFilter (with
     * a separate query when the type is not UNFOLLOW), and 8 for unfollowers or followers since
     * timeFilter. These four modes are the only ones that fill targetUserIds.
     */
    private void loadTargetUsers() {
        workerThread.handler.post(new Runnable() {
            @Override
            public void run() {

                if (mode == 1) {
                    targetUserIds = App.getInstance().getDatabase().cachedUserDao().getNonFollowerIds(userPk);
                } else if (mode == 6) {
                    targetUserIds = App.getInstance().getDatabase().cachedUserDao().getAllFollowingIds(userPk);
                } else if (mode == 7) {
                    if (massType == MassUnfollowDialog.MassUnfollowType.UNFOLLOW) {
                        targetUserIds = App.getInstance().getDatabase().cachedUserDao().getFollowingIdsSince(userPk, timeFilter);
                    } else {
                        targetUserIds = App.getInstance().getDatabase().cachedUserDao().getFollowingIdsSinceForBlock(userPk, timeFilter);
                    }

                } else if (mode == 8) {
                    if (massType == MassUnfollowDialog.MassUnfollowType.UNFOLLOW_UNFOLLOWERS) {
                        targetUserIds = App.getInstance().getDatabase().cachedUserDao().getUnfollowerIdsSince(userPk, timeFilter);

                    } else {
                        targetUserIds = App.getInstance().getDatabase().cachedUserDao().getFollowerIdsSince(userPk, timeFilter);
                    }
                }

                int totalSize = targetUserIds.size();
                selectedIds = new ArrayList<>();

                // When count covers the whole list, every id is taken in list order, whatever
                // unfollowType is. Otherwise, 13 takes the first count ids, 11 the middle ones, 12
                // random ones, and 10 the last ones. Any other type leaves the selection empty,
                // which startProcessing reports as no data.
                if (count >= targetUserIds.size()) {
                    for (int i = 0; i < targetUserIds.size(); i++) {
                        selectedIds.add(targetUserIds.get(i));
                    }
                } else if (unfollowType == 13) {
                    int counter = 0;
                    int i = 0;
                    while (i < targetUserIds.size() && counter < count) {
                        selectedIds.add(targetUserIds.get(i));
                        counter++;
                        i++;
                    }
                } else if (unfollowType == 11) {
                    // Take the entries from the middle of the list
                    int counter = 0;
                    int i = 0;
                    while (i < targetUserIds.size() && counter < count) {
                        // For example, with totalSize 10 and count 4, listStart is 3 and the
                        // indices read are 6, 5, 4 and 3: a centred block, taken from its upper
                        // end downward.
                        int listStart = (totalSize - count) / 2;
                        String id = targetUserIds.get(totalSize - listStart - i - 1);
                        selectedIds.add(id);
                        counter++;
                        i++;
                    }
                } else if (unfollowType == 12) {
                    Random random = new Random();
                    List<Integer> availableIdx = new ArrayList<>();
                    for (int i = 0; i < totalSize; i++) {
                        availableIdx.add(i);
                    }

                    int counter = 0;
                    while (counter < count && availableIdx.size() > 0) {
                        // Picks without repeats by removing each drawn position. intValue() makes
                        // remove take an index; passing the Integer would remove by value.
                        Integer nextIndex = random.nextInt(availableIdx.size());
                        selectedIds.add(targetUserIds.get(availableIdx.get(nextIndex)));
                        availableIdx.remove(nextIndex.intValue());

                        counter++;
                    }
                } else if (unfollowType == 10) {
                    int counter = 0;
                    int i = 0;
                    while (i < targetUserIds.size() && counter < count) {
                        // Walks backward from the end. For example, with totalSize 10 and count 3,
                        // it takes indices 9, 8 and 7.
                        selectedIds.add(targetUserIds.get(totalSize - 1 - i));
                        counter++;
                        i++;
                    }
                }


            }
        });
    }

    private void startProcessing() {
        // Posted after the loading task to the same handler, so it runs only once selectedIds has
        // been filled.
        workerThread.handler.post(new MassUnfollowOuterCallback() {
            @Override
            public void run() {

                if (selectedIds.size() > 0) {
                    buildNotification(true, getString(gettingReadyTextRes), false);
                    // Only the first id is started here. Every later id is started from the
                    // callback's finished method.
                    String id = selectedIds.get(0);

                    // successCount + failureCount is both the number of ids handled so far and the
                    // index of the next id to process.
                    FinishedCallback cb = new MassUnfollowInnerCallback() {
                        private int failureCount;
                        private int successCount;

                        // Runs before finished counts the current id, so the index still points at
                        // the id that was just blocked.
                        void checkNext(boolean blocked) {
                            if (blocked) {
                                // For BLOCK_UNBLOCK the unblock runs only when the block
                                // reports true; otherwise the id counts as a failure.
                                FriendshipGuard.unblock(userPk, selectedIds.get(successCount + failureCount), this);
                            } else {
                                finished(false);
                            }
                        }

                        @Override
                        public void finished(boolean success) {

                            // Once the worker thread is no longer alive (onDestroy quits it), any
                            // late result ends the run with the aborted text and the counts
                            // reached so far.
                            if (workerThread.isAlive()) {

                                if (success) {
                                    successCount++;
                                } else {
                                    failureCount++;
                                }

                                // While ids remain, the action that matches massType is started
                                // for the next id. BLOCK_UNBLOCK wraps this callback so the
                                // unblock can follow the block.
                                if ((successCount + failureCount) < selectedIds.size()) {
                                    if (massType == MassUnfollowDialog.MassUnfollowType.BLOCK) {
                                        FriendshipGuard.block(userPk, selectedIds.get(successCount + failureCount), this);
                                    } else if (massType == MassUnfollowDialog.MassUnfollowType.BLOCK_UNBLOCK) {
                                        FriendshipGuard.block(userPk, selectedIds.get(successCount + failureCount), new MassUnfollowInnerLambda(this));
                                    } else {
                                        FollowActions.unfollow(userPk, selectedIds.get(successCount + failureCount), this);
                                    }
                                    // Progress text gets the number handled so far and the total.
                                    // For example, after 3 of 10 it shows 3 and 10.
                                    buildNotification(true, getString(startTextRes, successCount + failureCount, selectedIds.size()), false);
                                } else {

                                    // All ids are done. The result notification shows the success
                                    // and failure counts, the broadcast tells listeners the run is
                                    // over, and stopping is posted so it runs after this callback
                                    // returns.
                                    buildNotification(true, getString(endTextRes, successCount, failureCount), true);
                                    Intent doneIntent = new Intent("MASS_UNFOLLOW_BROADCAST");
                                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(doneIntent);

                                    workerThread.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtils.log("massunfollow", "stopped");
                                            stopForeground(true);
                                            stopSelf();

                                        }
                                    });

                                }

                            } else {
                                buildNotification(true, getString(abendTextRes, successCount, failureCount), true);

                                Intent doneIntent = new Intent("MASS_UNFOLLOW_BROADCAST");
                                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(doneIntent);

                                workerThread.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.log("massunfollow", "stopped");

                                        stopForeground(true);
                                        stopSelf();
                                    }
                                });


                            }


                        }
                    };

                    // Same three-way choice as in finished, here for the first id. BLOCK_UNBLOCK
                    // passes an outer wrapper that unblocks only after a block that succeeded.
                    if (massType == MassUnfollowDialog.MassUnfollowType.BLOCK) {
                        FriendshipGuard.block(userPk, id, cb);
                    } else if (massType == MassUnfollowDialog.MassUnfollowType.BLOCK_UNBLOCK) {
                        FriendshipGuard.block(userPk, id, new MassUnfollowOuterLambda(this, id, cb));
                    } else {
                        FollowActions.unfollow(userPk, id, cb);
                    }
                } else {
                    // Nothing was selected, either because the query found no ids, count was zero,
                    // or the type matched no rule. The no-data notification is shown and the
                    // service stops without any broadcast.
                    buildNotification(true, getString(noDataTextRes), true);
                    workerThread.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.log("massunfollow", "stopped");

                            stopForeground(true);
                            stopSelf();
                        }
                    });
                }


            }

            // The unblock runs only when the block returned true.
            void runCheck(String id, FinishedCallback cb, boolean result) {
                if (result) {
                    FriendshipGuard.unblock(userPk, id, cb);
                } else cb.finished(false);
            }
        });
    }

    /**
     * Opens this service with ACTION_STOP, which onStartCommand handles by stopping the service.
     */
    private PendingIntent createStopIntent() {
        Intent intent = new Intent(this, MassUnfollowForegroundService.class);
        intent.setAction(ACTION_STOP);
        return PendingIntent.getService(this, 0, intent, 0);
    }

    /**
     * The handler is prepared only after the thread has started. loadTargetUsers and
     * startProcessing post to that handler.
     */
    private void startWorkerThread() {
        workerThread = new WorkerThread("ServiceStartArguments");
        workerThread.start();

        workerThread.prepareHandler();
    }

    /**
     * After quit, finished sees the thread as not alive and takes the abort path.
     */
    private void stopWorkerThread() {
        workerThread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }


    /**
     * Goes to the foreground right away with the ongoing notification id 424244, and holds a
     * partial wake lock so the CPU stays on for the whole run.
     */
    @Override
    public void onCreate() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fc:mass");
        wakeLock.acquire();

        startForeground(424244, buildNotification(false, getString(R.string.mass_action_getting_ready), false));
        startWorkerThread();
        AppUtils.log("massunfollow", "create");
    }

    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_START = "ACTION_START";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action is ignored.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_START:

                    // Only the first start configures a run. A second ACTION_START while userPk is
                    // set is ignored, so a run cannot be restarted with new parameters. Defaults:
                    // type 10, mode -1, count 0.
                    if (userPk == null) {
                        userPk = intent.getStringExtra("pk");
                        unfollowType = intent.getIntExtra("unfollowtype", 10);
                        mode = intent.getIntExtra("mode", -1);
                        count = intent.getIntExtra("count", 0);
                        massType = (MassUnfollowDialog.MassUnfollowType) intent.getSerializableExtra("type");
                        // The default time is ten days before now, in seconds rather than
                        // milliseconds (the value is divided by 1000).
                        timeFilter = intent.getLongExtra("time", (System.currentTimeMillis() - (1000L * 60L * 60L * 24L * 10L)) / 1000);
                        // Order matters: texts before any notification, selection before
                        // processing. The last two calls only post tasks to the worker thread,
                        // which runs them in that order.
                        applyMassTypeTexts();
                        loadTargetUsers();
                        startProcessing();
                    }
                    break;
                case ACTION_STOP:
                    AppUtils.log("massunfollow", "stopped");

                    stopForeground(true);
                    stopSelf();
                    break;
            }
        }

        // Not restarted after the process is killed: the run's state is lost with it, and a
        // restart would only hold the wake lock and the notification.
        return START_NOT_STICKY;
    }

    /**
     * Quitting the thread first makes any callback still in flight report an abort. Then the
     * ongoing notification is removed and the wake lock taken in onCreate is released.
     */
    @Override
    public void onDestroy() {
        AppUtils.log("massunfollow", "destroyed");
        stopWorkerThread();

        stopForeground(true);
        wakeLock.release();


        super.onDestroy();
    }
}
