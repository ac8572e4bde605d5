/*
 * Room database over the cached_user and history tables that hands out their DAOs; App keeps one
 * instance and opens it on first use.
 */
package appDataRoom.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import appDataRoom.db.users.CachedUser;
import appDataRoom.db.users.CachedUserDao;
import appDataRoom.model.HistoryDao;
import appDataRoom.model.entity.HistoryEntry;

/**
 * The app's one database: the cached relations of every account and the action history.
 */
@Database(entities = {CachedUser.class, HistoryEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract CachedUserDao cachedUserDao();

    public abstract HistoryDao historyDao();

    public static AppDatabase create(Context context) {
        // allowMainThreadQueries lets the DAO calls made directly on the UI thread, such as those
        // in FriendshipDbHelper, run without Room throwing.
        return Room.databaseBuilder(context, AppDatabase.class, "app.db").allowMainThreadQueries().build();
    }
}
