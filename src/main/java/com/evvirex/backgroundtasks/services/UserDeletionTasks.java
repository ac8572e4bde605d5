/*
 * Runs user cleanup off the calling thread: deleteUsersAsync starts a new thread that calls
 * UserStorageSql.deleteUsers for the app user, and cacheUsers has an empty body.
 */
package com.evvirex.backgroundtasks.services;

import java.util.HashMap;

import privateAPI.models.appdata.UserStorageSql;
import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

@Deprecated
public class UserDeletionTasks {
    public static void cacheUsers(final String appUser, HashMap<String, FalconUserShortOutput> users) {
    }

    public static void deleteUsersAsync(final String appUser) {
        // The caller returns at once, and no completion or error is reported back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserStorageSql.deleteUsers(appUser);
            }
        }).start();
    }
}
