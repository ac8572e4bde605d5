/*
 * The Application class, which runs first in the process. It records itself as the static instance
 * that other classes reach through getInstance, registers remote-config defaults, and pushes the
 * stored JSON configuration into the API service and the automation scheduler. It then starts
 * WorkManager by hand, schedules the recurring jobs and creates the notification channel. The
 * database is opened only on first use.
 */
package com.evvirex;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.evvirex.Util.AppSettings;
import com.evvirex.backgroundtasks.automation.AutomationScheduler;
import com.evvirex.backgroundtasks.jobs.DailyJobWorker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import appDataRoom.db.AppDatabase;
import followerchief.app.R;
import privateAPI.services.AccountApiService;

/**
 * The application: holds the remote configuration, the database, and starts what the system would
 * start for a merged manifest (WorkManager), the notification channel and the background jobs.
 */
public class App extends Application {

    /**
     * Set in onCreate; before that, getInstance returns null and getAppContext throws.
     */
    private static App instance;

    public FirebaseRemoteConfig configFetcher;

    private AppDatabase database;

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * synchronized so that two threads asking at once still get one database.
     */
    public synchronized AppDatabase getDatabase() {
        if (database == null) {
            database = AppDatabase.create(this);
        }
        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before the lines below, because AppSettings reaches the remote config
        // through getInstance().configFetcher.
        instance = this;

        configFetcher = FirebaseRemoteConfig.getInstance();
        // Registers the XML defaults; the getters return these for keys that no fetch has
        // activated.
        configFetcher.setDefaultsAsync(R.xml.remote_config_defaults);
        // Work started without the splash screen (the background jobs) uses the last fetched configuration.
        AccountApiService.setEndpointConfig(AppSettings.getEndpointConfig());
        AccountApiService.setHeaderConfig(AppSettings.getHeaderConfig());
        AccountApiService.setSigningConfig(AppSettings.getSigningConfig());
        AccountApiService.setRequestConfig(AppSettings.getRequestConfig());
        AutomationScheduler.setAutomationConfig(AppSettings.getAutomationConfig());

        // Initialized before the scheduling calls below, with the package name as the default
        // process.
        WorkManager.initialize(this, new Configuration.Builder().setDefaultProcessName(getPackageName()).build());
        DailyJobWorker.scheduleDailyJob();
        DailyJobWorker.scheduleSchedulerJob();

        // Notification channels exist only from API 26; creating one again with the same id
        // updates its name instead of adding a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.not_channel_general_id),
                    getString(R.string.not_channel_general_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
