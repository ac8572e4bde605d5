/*
 * Completion listener for a config fetch whose task yields a Boolean. It keeps the SplashActivity
 * it was made for and passes that activity and the finished task to the static
 * SplashActivity.onConfigFetched, whether the task succeeded or failed.
 */
package com.evvirex.activities.publicpage;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * The config fetch's completion listener: hands the task to SplashActivity.
 */
public final class ConfigFetchListener implements OnCompleteListener<Boolean> {

    private final SplashActivity activity;

    public ConfigFetchListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Boolean> task) {
        SplashActivity.onConfigFetched(activity, task);
    }
}
