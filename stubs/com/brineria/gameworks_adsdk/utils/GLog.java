// Stand-in for the GameWorks core SDK, the host that loads this plug-in and cannot be had here.
package com.brineria.gameworks_adsdk.utils;

import android.util.Log;

/** The host's log. */
public class GLog {
    private static final String TAG = "GameworksAD";

    public static void Log(String message) {
        Log.i(TAG, message);
    }

    public static void LogWarning(String message) {
        Log.w(TAG, message);
    }

    public static void LogError(String message) {
        Log.e(TAG, message);
    }
}
