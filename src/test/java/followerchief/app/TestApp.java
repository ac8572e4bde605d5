/*
 * Empties library and app singletons by reflection before the normal app start-up, so each test's
 * application starts without an earlier test's state. super.onCreate runs only after every field
 * is cleared.
 */
package followerchief.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import com.evvirex.App;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import privateAPI.models.appdata.UserContext;
import privateAPI.models.appdata.UserInfo;

/**
 * The app as every test starts it (robolectric.properties): Robolectric keeps static fields from one test to the
 * next, so the singletons an earlier test filled are emptied first (WorkManager would refuse a second
 * initialisation; the stored accounts and broadcast receivers belong to the earlier test).
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            clear(WorkManagerImpl.class, "sDelegatedInstance");
            clear(WorkManagerImpl.class, "sDefaultInstance");
            clear(LocalBroadcastManager.class, "mInstance");
            clear(UserContext.class, "instance");
            clear(UserInfo.class, "instances");
            clear(FirebaseRemoteConfig.class, "instance");
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field stops the app from starting instead of letting old state
            // through.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A Map-typed field keeps its object and loses its entries; any other field is set to
        // null. Both use a null target, so only static fields work.
        if (field.getType() == java.util.Map.class) {
            ((java.util.Map<?, ?>) field.get(null)).clear();
        } else {
            field.set(null, null);
        }
    }
}
