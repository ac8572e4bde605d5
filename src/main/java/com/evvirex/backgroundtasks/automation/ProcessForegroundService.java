package com.evvirex.backgroundtasks.automation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import privateAPI.callbacks.ProgressCallback;

public class ProcessForegroundService extends Service {

    public static ProgressCallback followersCallback;
    public static ProgressCallback followingCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    // TODO(issue 4): mode 2 runs a FollowersSync
}
