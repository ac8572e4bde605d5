package privateAPI.models.appdata;

public class SettingsSharedPref {

    private static SettingsSharedPref instance;

    public static synchronized SettingsSharedPref getInstance() {
        if (instance == null) {
            instance = new SettingsSharedPref();
        }
        return instance;
    }
    // TODO(issue 6): setSchedulerRunLastTime, cacheAsync, getCurrentSegment, getHoursActive
}
