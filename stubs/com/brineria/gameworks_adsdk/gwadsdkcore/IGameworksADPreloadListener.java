// Stand-in for the GameWorks core SDK, the host that loads this plug-in and cannot be had here.
package com.brineria.gameworks_adsdk.gwadsdkcore;

/** The host's listener for a preload. */
public interface IGameworksADPreloadListener {
    void onPreloadSuccess(String pluginName);

    void onVideoADLoaded(String pluginName);
}
