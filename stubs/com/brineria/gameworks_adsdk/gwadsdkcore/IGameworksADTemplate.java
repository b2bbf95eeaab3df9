// Stand-in for the GameWorks core SDK, the host that loads this plug-in and cannot be had here.
package com.brineria.gameworks_adsdk.gwadsdkcore;

import android.app.Activity;

/** What the host calls on an ad plug-in. */
public interface IGameworksADTemplate {
    String getPluginName();

    String getVersionCode();

    void initComponents(Activity activity);

    int getPriority(String adType);

    void enableTestMode();

    void preloadAd(Activity activity, IGameworksADPreloadListener preloadListener);

    void reloadAd(Activity activity);

    boolean isInstAdAvaliable();

    boolean isVideoAdAvaliable();

    boolean isBannerAdAvaliable();

    void showAd(Activity activity, String adType);

    void showInstAd(Activity activity);

    void showVideoAd(Activity activity);

    void setAdListener(IGameworksADShowListener listener);

    void setAdRewardListener(IGameworksADRewardListener listener);

    void setAdEventTrackListener(IGameworksAdEventTrackListener listener);

    void showBanner(Activity activity);

    void hideBanner(Activity activity);

    void reloadBanner(Activity activity);

    void setBannerLayoutGravity(int gravity);

    void setBannerListener(IGameworksADBannerListener listener);

    void onActivityStart(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityDestroy(Activity activity);
}
