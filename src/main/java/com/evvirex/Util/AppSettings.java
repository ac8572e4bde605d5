/*
 * Typed getters over the Remote Config instance that App holds: flags and strings are read
 * directly, and structured settings are JSON strings that Gson turns into objects. Every call
 * reads the currently active value and nothing is cached here, so results change once a newly
 * fetched config is activated.
 */
package com.evvirex.Util;

import com.evvirex.App;
import com.evvirex.Model.Output.SplashPopup;
import com.evvirex.Model.Output.WalkthroughInfoContainer;
import com.evvirex.backgroundtasks.automation.AutomationConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import privateAPI.models.configuration.EndpointConfig;
import privateAPI.models.configuration.HeaderConfig;
import privateAPI.models.configuration.RequestConfig;
import privateAPI.models.configuration.SigningConfig;

/**
 * The app's settings as the remote configuration gives them (defaults in res/xml/remote_config_defaults.xml).
 */
public class AppSettings {

    private static FirebaseRemoteConfig config() {
        // Needs App.onCreate to have run, since configFetcher is set there.
        return App.getInstance().configFetcher;
    }

    private static <T> T json(String key, Class<T> type) {
        String value = config().getString(key);
        // A blank or missing value gives null, so callers must handle a null object; malformed
        // JSON makes Gson throw JsonSyntaxException.
        return value == null || value.trim().isEmpty() ? null : AppUtils.jsonMapper.fromJson(value, type);
    }

    public static String getFlavor() {
        return config().getString("flavor");
    }

    public static boolean isFalconLoginEnabled() {
        // getBoolean gives false when neither a default nor a fetched value exists for the key.
        return config().getBoolean("falcon_login_enabled");
    }

    public static boolean isNormalLoginEnabled() {
        return config().getBoolean("normal_login_enabled");
    }

    public static boolean isWebChallengeEnabled() {
        return config().getBoolean("web_challenge_enabled");
    }

    public static String getAppStatus() {
        return config().getString("app_status");
    }

    public static String getForceUserRefresh() {
        return config().getString("force_user_refresh");
    }

    public static String getVersionMessage() {
        return config().getString("version_message");
    }

    public static EndpointConfig getEndpointConfig() {
        // Read by App at startup and by ProfileLinks each time a link opens.
        return json("endpoint_config", EndpointConfig.class);
    }

    public static HeaderConfig getHeaderConfig() {
        return json("header_config", HeaderConfig.class);
    }

    public static SigningConfig getSigningConfig() {
        return json("signing_config", SigningConfig.class);
    }

    public static RequestConfig getRequestConfig() {
        return json("request_config", RequestConfig.class);
    }

    public static AutomationConfig getAutomationConfig() {
        return json("automation_config", AutomationConfig.class);
    }

    public static WalkthroughInfoContainer getWalkthroughInfo() {
        return json("walkthrough_info", WalkthroughInfoContainer.class);
    }

    public static SplashPopup getSplashPopup() {
        return json("splash_popup", SplashPopup.class);
    }
}
