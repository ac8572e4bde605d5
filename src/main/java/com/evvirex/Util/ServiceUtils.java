package com.evvirex.Util;

import android.app.ActivityManager;
import android.content.Context;

import com.evvirex.App;

/**
 * Looks through the running services for one of the given class.
 */
public class ServiceUtils {

    /**
     * Whether a service of the class runs in this app; with foregroundOnly, only a foreground one counts.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, boolean foregroundOnly) {
        ActivityManager manager = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by full class name; since API 26 the list holds only this app's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName()) && (!foregroundOnly || info.foreground)) {
                return true;
            }
        }
        return false;
    }
}
