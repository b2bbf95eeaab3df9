// Stand-in for the GameWorks core SDK, the host that loads this plug-in and cannot be had here.
package com.brineria.gameworks_adsdk.gwadsdkcore;

/** The host's listener for the reward of a video. */
public interface IGameworksADRewardListener {
    void onADRewardSuccess(String pluginName);

    void onADRewardFailed(String pluginName, String message);
}
