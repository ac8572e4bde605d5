package privateAPI.models.appdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.evvirex.App;
import com.evvirex.Util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One account's automation: the setting types switched on and the tags the story run goes through
 * (value and tag type: 40 hashtag, 50 location, 60/70 a user's followers/followings by pk). Kept as
 * JSON in shared preferences under the account's pk.
 */
public class AutomationInfo {

    private static final Map<String, AutomationInfo> instances = new HashMap<>();

    private Set<Integer> enabledSettings = new HashSet<>();
    private List<Pair<String, Integer>> tags = new ArrayList<>();

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("automation_info", Context.MODE_PRIVATE);
    }

    public static synchronized AutomationInfo getInstance(String pk) {
        AutomationInfo info = instances.get(pk);
        if (info == null) {
            String json = prefs().getString(pk, null);
            info = json == null ? new AutomationInfo() : AppUtils.jsonMapper.fromJson(json, AutomationInfo.class);
            instances.put(pk, info);
        }
        return info;
    }

    public boolean isEnabled(int settingType) {
        return enabledSettings.contains(settingType);
    }

    public void setEnabled(int settingType, boolean enabled) {
        if (enabled) enabledSettings.add(settingType);
        else enabledSettings.remove(settingType);
    }

    public List<Pair<String, Integer>> getTags() {
        return tags;
    }

    public static synchronized void cache(String pk) {
        prefs().edit().putString(pk, AppUtils.jsonMapper.toJson(getInstance(pk))).commit();
    }

    public static synchronized void remove(String pk) {
        instances.remove(pk);
        prefs().edit().remove(pk).commit();
    }
}
