package com.evvirex;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;

import privateAPI.models.appdata.UserContext;
import privateAPI.models.appdata.UserInfo;

/**
 * Robolectric runs this in place of App ("Test" + its name). Tests share one JVM, so the statics a new process would
 * not have (WorkManager's instance, the stored accounts) are let go before each test's App starts.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            for (Field field : new Field[]{WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDefaultInstance"), UserContext.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
            Field infos = UserInfo.class.getDeclaredField("instances");
            infos.setAccessible(true);
            ((Map<?, ?>) infos.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
