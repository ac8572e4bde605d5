/*
 * Caches short user profiles per app user in a local SQLite table and fills cache misses from the
 * remote account API. loadUser reads the stored JSON for a user. On a miss it returns null at once
 * and, if the static throttle allows, starts a remote fetch. The fetched user is written back with
 * insertUser, added to WorkingMemory and passed to the listener. Users that the API reports as not
 * found are recorded in the Room CachedUser table instead.
 */
package com.evvirex.userdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import appDataRoom.db.users.CachedUser;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvirex.App;
import com.evvirex.Util.AppUtils;
import com.evvirex.accounts.UserListAdapter;

import java.util.ArrayList;

import privateAPI.models.appdata.WorkingMemory;
import privateAPI.models.output.Containers.UserInfoContainerFalconOutput;
import privateAPI.models.output.FalconFeed.FalconUserShortOutput;
import privateAPI.services.AccountApiService;

@Deprecated
public class UserEntryDbHelper extends SQLiteOpenHelper {
    /**
     * Throttle state for remote lookups in loadUser; these fields are static, so every helper
     * instance shares them.
     */
    private static int failedFetchCount = 0;
    private static long lastFetchTime = 0;
    /**
     * userpk is the primary key, so a user can have only one row whatever its appuser; a later
     * insert for another app user replaces that row.
     */
    public final String createTableSql = "CREATE TABLE userentry (_id INTEGER AUTO INCREMENT,userpk TEXT PRIMARY KEY,appuser TEXT,userinfo TEXT)";
    public final String dropTableSql = "DROP TABLE IF EXISTS userentry";

    public UserEntryDbHelper(Context context) {
        // Version 1 is set here; onUpgrade runs only when this number is raised.
        super(context, "userentry", null, 1);
    }

    // Records a user that the API reports as not found
    private void enqueueEntry(final String appUser, final String userPk) {
        // Runs on its own thread because Room refuses database work on the main thread by default.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CachedUser cachedUser = new CachedUser();
                cachedUser.ownerPk = appUser;
                cachedUser.pk = userPk;
                App.getInstance().getDatabase().cachedUserDao().insert(cachedUser);
            }
        }).start();
    }

    public FalconUserShortOutput loadUser(final SQLiteDatabase database, final String userPk, final String appUser, final UserListAdapter.UserFetchListener callback) {
        Cursor query = database.query("userentry", new String[]{"userinfo"}, "userpk = ? AND appuser = ?", new String[]{userPk, appUser}, null, null, null);
        // The result of moveToNext is not checked: with no matching row the cursor sits past the
        // end, getString throws, and the catch branch treats this as a cache miss, as it does
        // unparsable JSON.
        query.moveToNext();
        try {
            String string = query.getString(query.getColumnIndexOrThrow("userinfo"));
            query.close();
            return AppUtils.jsonMapper.fromJson(string, FalconUserShortOutput.class);
        } catch (Exception unused) {
            query.close();
            // Remote lookups are throttled: at most 50, the count resets a minute after the last one
            if (System.currentTimeMillis() > lastFetchTime + 60000) {
                failedFetchCount = 0;
            }
            // Example: after 50 misses fetched within a minute of each other, the 51st returns
            // null without a request until 60 seconds have passed since the 50th.
            if (failedFetchCount < 50) {
                failedFetchCount++;
                lastFetchTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onFetchStarted();
                }
                AccountApiService.getInstance().getUserInfo(userPk, appUser, new Response.Listener() {
                    public void handleResponse(UserInfoContainerFalconOutput userInfoContainerFalconOutput) {
                        if (callback != null) {
                            callback.onUserLoaded(userInfoContainerFalconOutput.getUser());
                        }
                        // Writing the row back lets the next loadUser call for this pk hit the
                        // cache.
                        UserEntryDbHelper.this.insertUser(database, userInfoContainerFalconOutput.getUser(), appUser);
                        WorkingMemory.addUser(appUser, userInfoContainerFalconOutput.getUser());
                    }

                    @Override
                    public void onResponse(Object obj) {
                        handleResponse((UserInfoContainerFalconOutput) obj);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Only a "not_found" message records the user; other errors are dropped
                        // and still count against the throttle.
                        if (volleyError != null && volleyError.getMessage() != null && volleyError.getMessage().equals("not_found")) {
                            UserEntryDbHelper.this.enqueueEntry(appUser, userPk);
                        }
                    }
                });
            }
            // The caller always gets null on a miss; a fetched user arrives later through
            // onUserLoaded.
            return null;
        }
    }

    public void deleteUsersForAppUser(SQLiteDatabase database, String appUser) {
        database.delete("userentry", "appuser = ?", new String[]{appUser});
    }

    public void insertUser(SQLiteDatabase database, FalconUserShortOutput falconUserShortOutput, String appUser) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("appuser", appUser);
        contentValues.put("userpk", falconUserShortOutput.getPk());
        contentValues.put("userinfo", AppUtils.toJson(falconUserShortOutput));
        // An existing row with the same userpk is overwritten.
        database.insertWithOnConflict("userentry", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns an empty list when the app user has no rows.
     */
    public ArrayList<String> getUserPks(SQLiteDatabase database, String appUser) {
        Cursor query = database.query("userentry", new String[]{"userpk"}, "appuser = ?", new String[]{appUser}, null, null, null);
        ArrayList<String> arrayList = new ArrayList<>();
        while (query.moveToNext()) {
            arrayList.add(query.getString(query.getColumnIndexOrThrow("userpk")));
        }
        query.close();
        return arrayList;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
