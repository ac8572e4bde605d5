package privateAPI.models.appdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvirex.App;
import com.evvirex.Util.AppUtils;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The automation scheduler's settings: when its tick last ran and the hours of the day (one segment
 * per hour, all on at first) in which automation may run. Kept as JSON in shared preferences.
 */
public class SettingsSharedPref {

    private static SettingsSharedPref instance;

    private long schedulerRunLastTime;
    private boolean[] hoursActive = new boolean[24];

    private SettingsSharedPref() {
        Arrays.fill(hoursActive, true);
    }

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsSharedPref getInstance() {
        if (instance == null) {
            String json = prefs().getString("settings", null);
            instance = json == null ? new SettingsSharedPref() : AppUtils.jsonMapper.fromJson(json, SettingsSharedPref.class);
        }
        return instance;
    }

    public void setSchedulerRunLastTime(long schedulerRunLastTime) {
        this.schedulerRunLastTime = schedulerRunLastTime;
    }

    public boolean[] getHoursActive() {
        return hoursActive;
    }

    /**
     * The index into getHoursActive() of the current hour.
     */
    public static int getCurrentSegment() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static synchronized void cache() {
        prefs().edit().putString("settings", AppUtils.jsonMapper.toJson(getInstance())).commit();
    }

    public static void cacheAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cache();
            }
        }).start();
    }
}
