package com.evvirex.activities.publicpage;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * The config fetch's completion listener: hands the task to SplashActivity.
 */
public final class _$$Lambda$SplashActivity$Eg4xocu2ACesYjbhknmpVsZCSzo implements OnCompleteListener<Boolean> {

    private final SplashActivity activity;

    public _$$Lambda$SplashActivity$Eg4xocu2ACesYjbhknmpVsZCSzo(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Boolean> task) {
        SplashActivity._lambda$Eg4xocu2ACesYjbhknmpVsZCSzo(activity, task);
    }
}
