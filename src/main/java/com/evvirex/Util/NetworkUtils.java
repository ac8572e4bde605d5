/*
 * Reports whether the active network is connected, and false when there is none.
 */
package com.evvirex.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvirex.App;

public class NetworkUtils {

    public static boolean isConnected() {
        // Needs the network-state permission.
        ConnectivityManager manager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
