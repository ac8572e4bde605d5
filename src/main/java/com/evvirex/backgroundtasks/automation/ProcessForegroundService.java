/*
 * Foreground service that runs the follower sync. onCreate posts an ongoing notification and
 * listens for the sync's end broadcast. A mode-2 start command starts a FollowersSync for "pk" on
 * a new WorkerThread, unless a sync is already set. The end broadcast clears the sync and stops
 * the service; onDestroy cancels a sync that is still set and quits the worker thread. Progress
 * goes to the two static callbacks, which are read when the command arrives, so they must be set
 * before the service is started.
 */
package com.evvirex.backgroundtasks.automation;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvirex.backgroundtasks.automation.threads.WorkerThread;

import followerchief.app.R;
import privateAPI.callbacks.ProgressCallback;
import privateAPI.social.FollowersSync;

/**
 * Runs in the foreground what the app starts in the background. Mode 2: the follower sync of
 * "pk"; the service stops when the sync sends its end broadcast, and a sync still running when
 * the service is stopped is cancelled.
 */
public class ProcessForegroundService extends Service {

    /**
     * Static so the code that starts the service can hand the callbacks over; each sync start
     * reads them once.
     */
    public static ProgressCallback followersCallback;
    public static ProgressCallback followingCallback;

    private WorkerThread workerThread;
    private FollowersSync sync;

    private final BroadcastReceiver endReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared first so onDestroy does not cancel a sync that has already ended.
            sync = null;
            stopForeground(true);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called at creation, before any command is handled, so the service is in the foreground
        // from the start.
        startForeground(424246, new NotificationCompat.Builder(this, getString(R.string.not_channel_general_id))
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.sync_running))
                .setSmallIcon(R.drawable.notification_white)
                .setOngoing(true)
                .build());
        LocalBroadcastManager.getInstance(this).registerReceiver(endReceiver, new IntentFilter("AYSNC_TASK_ENDED_BROADCAST"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second mode-2 command while a sync is set is ignored, so only one sync runs per
        // service.
        if (intent != null && intent.getIntExtra("mode", 0) == 2 && sync == null) {
            workerThread = new WorkerThread("FollowersSync");
            workerThread.start();
            // Comes after start because the handler needs the thread's looper; getLooper waits
            // until the started thread has prepared it.
            workerThread.prepareHandler();
            sync = new FollowersSync(intent.getStringExtra("pk"), workerThread.handler,
                    intent.getBooleanExtra("deleteAll", false), followersCallback, followingCallback);
            sync.start();
        }
        // The system does not restart the service after killing it, so a sync that was cut off is
        // not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(endReceiver);
        if (sync != null) {
            sync.cancel();
        }
        if (workerThread != null) {
            // quitSafely lets messages that are already due run before the thread ends.
            workerThread.quitSafely();
        }
        super.onDestroy();
    }
}
