// Stand-in for the GameWorks core SDK, the host that loads this plug-in and cannot be had here.
package com.brineria.gameworks_adsdk.gwadsdkcore;

/** The host's listener for a shown ad. */
public interface IGameworksADShowListener {
    void onShowSuccess(String pluginName);

    void onShowFailed(String pluginName, String message);

    void onADClose(String reason);
}
