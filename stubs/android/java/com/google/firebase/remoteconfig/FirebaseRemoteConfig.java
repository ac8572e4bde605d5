// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config is not served here), with only the members
// the app calls. Values come from the URL in the system property "remote.config.url" (a flat JSON object of string
// values); when it is unset or unreachable the fetch task fails and the defaults stay, as the real one does offline.
// As the real one, it keeps the activated values for the next start of the process (shared preferences).
// The real library takes its Context from FirebaseApp (started by a manifest provider); this one takes the running
// Application from ActivityThread.currentApplication(), so callers keep the real no-argument getInstance().
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private volatile Map<String, String> active;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    private FirebaseRemoteConfig() {
        String saved = stored().getString("active", null);
        active = saved == null ? new HashMap<>() : new Gson().fromJson(saved, new TypeToken<Map<String, String>>() {}.getType());
    }

    private static SharedPreferences stored() {
        return ActivityThread.currentApplication().getSharedPreferences("remote_config", 0);
    }

    /** Reads a res/xml file of &lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;... into the defaults. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null, value = null;
            for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG && parser.getName().equals("key")) key = parser.nextText();
                else if (event == XmlResourceParser.START_TAG && parser.getName().equals("value")) value = parser.nextText();
                else if (event == XmlResourceParser.END_TAG && parser.getName().equals("entry") && key != null) {
                    read.put(key, value == null ? "" : value);
                    key = value = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (defaults) {
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    /** Fetches on a background thread and activates; the result is true when the active values changed. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        // Fetches on every call; the real library answers from its cache within the minimum fetch
        // interval, twelve hours by default.
        new Thread(() -> {
            try {
                String url = System.getProperty("remote.config.url");
                if (url == null || url.isEmpty()) throw new IllegalStateException("remote.config.url is not set");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                Map<String, String> fetched = new HashMap<>();
                try (InputStream in = connection.getInputStream()) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        fetched.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                } finally {
                    connection.disconnect();
                }
                boolean changed = !fetched.equals(active);
                active = fetched;
                stored().edit().putString("active", new Gson().toJson(fetched)).apply();
                source.setResult(changed);
            } catch (Exception e) {
                source.setException(e);
            }
        }, "remote-config-fetch").start();
        return source.getTask();
    }

    /** The active value, else the default, else "". */
    public String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            synchronized (defaults) {
                value = defaults.get(key);
            }
        }
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        // Accepts true, 1, yes and on in any case; the real library also accepts t and y.
        String value = getString(key).trim().toLowerCase();
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }
}
