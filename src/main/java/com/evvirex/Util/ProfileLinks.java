/*
 * Builds web URLs from the scheme and host of the configured API base and opens them with
 * AppUtils.openUrl.
 */
package com.evvirex.Util;

import android.net.Uri;

import com.evvirex.activities.BaseActivity;

/**
 * Opens a user's profile or a media page of the network's web site in the browser.
 */
public class ProfileLinks {

    public static void openProfile(String username, BaseActivity activity) {
        AppUtils.openUrl(activity, webBase() + username + "/");
    }

    public static void openMedia(String code, BaseActivity activity) {
        AppUtils.openUrl(activity, webBase() + "p/" + code + "/");
    }

    // The web pages live at the root of the account service's host.
    private static String webBase() {
        Uri api = Uri.parse(AppSettings.getEndpointConfig().baseUrl);
        // Only the scheme and authority are kept, so any path in baseUrl is dropped; the endpoint
        // config must be present, or this throws.
        return api.getScheme() + "://" + api.getEncodedAuthority() + "/";
    }
}
