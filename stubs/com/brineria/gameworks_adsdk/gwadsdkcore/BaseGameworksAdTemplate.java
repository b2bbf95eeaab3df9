// Stand-in for the GameWorks core SDK, the host that loads this plug-in and cannot be had here.
package com.brineria.gameworks_adsdk.gwadsdkcore;

import android.os.Handler;
import android.os.Looper;

/**
 * The host's base of every ad plug-in. The host's settings for a plug-in are read from Java system
 * properties: {@code gameworks.<plugin>.appid} and {@code gameworks.<plugin>.<inst|video|banner>.priority}.
 */
public abstract class BaseGameworksAdTemplate {

    public String getAppid(String plugin) {
        return System.getProperty("gameworks." + plugin + ".appid");
    }

    public int getInstAdPriority(String plugin, int defaultPriority) {
        return Integer.getInteger("gameworks." + plugin + ".inst.priority", defaultPriority);
    }

    public int getVideoAdPriority(String plugin, int defaultPriority) {
        return Integer.getInteger("gameworks." + plugin + ".video.priority", defaultPriority);
    }

    public int getBannerAdPriority(String plugin, int defaultPriority) {
        return Integer.getInteger("gameworks." + plugin + ".banner.priority", defaultPriority);
    }

    /** Runs the action on the main thread after the delay. */
    public void RunDelayAction(long delayMillis, Runnable action) {
        new Handler(Looper.getMainLooper()).postDelayed(action, delayMillis);
    }
}
