/*
 * Wraps one rewarded-video instance from the Monetize library behind the plugin interface.
 * initComponents must run first: it builds the library config and obtains the video instance only
 * when the video priority is above 1, and only then sets the initialized flag. preloadAd then
 * installs a single library listener and starts a load; that listener forwards load, close and
 * error events to the preload, show and reward listeners held in fields. After each close, and
 * after errors while retries remain, a new load is scheduled five seconds later. onActivityDestroy
 * clears the instance, so later load and show calls return early until initComponents runs again.
 */
package com.brineria.gameworks_adsdk.gwadsdk_taptap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.brineria.gameworks_adsdk.gwadsdkcore.BaseGameworksAdTemplate;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADBannerListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADRewardListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADTemplate;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksAdEventTrackListener;
import com.brineria.gameworks_adsdk.utils.GLog;
import com.evsanor.monetize.Monetize;
import com.evsanor.monetize.MonetizeConfig;
import com.evsanor.monetize.RewardedVideo;

/**
 * Rewarded-video ad plugin backed by the EvsaNor Monetize library. Only video ads are served;
 * interstitial and banner always report unavailable. Callbacks go through the listeners set by
 * setAdListener and setAdRewardListener.
 */
public class GWADSDK_taptap extends BaseGameworksAdTemplate implements IGameworksADTemplate{

    //此程序包的插件标记
    public static final String ADSRV_MARK = "taptap";
    //此程序包中用于记录当前版本号的信息
    public static final String ADSRV_VERSION = "0.0.1";


    // 数据
    private boolean isDebugModel = false;
    private boolean videoAdAvaliable = false;
    /**
     * True only after initComponents got past the priority check. It guards every use of
     * rewardedVideo, and onActivityDestroy resets it.
     */
    private boolean isComponentsInitialized = false;


    /**
     * Kept from initComponents and used by the callbacks' reloads, rather than any activity passed
     * in later.
     */
    Activity currentActivity;
    private RewardedVideo rewardedVideo;
    private IGameworksADShowListener videoListener = null;
    private IGameworksADPreloadListener preloadListener = null;
    private IGameworksADRewardListener rewardListener = null;


    @Override
    public String getPluginName() {
        return ADSRV_MARK;
    }
    @Override
    public String getVersionCode() {
        return ADSRV_VERSION;
    }

    @Override
    public synchronized void initComponents(Activity activity) {
        currentActivity = activity;
        String appid = getAppid(getPluginName());
        getAppName(currentActivity);
        GLog.Log(String.format("GWADSDK_taptap::initComponents: Init taptap using appid:%s", appid));

        // With the default video priority of 10 the method continues; if the configured value is 1
        // or less it returns, the flag stays false, and every later load or show short-circuits.
        if (getPriority("video") <= 1) {
            return;
        }

        MonetizeConfig config = new MonetizeConfig.Builder()
                                                  .appId(appid) // your app id
                                                  .appName(getAppName(currentActivity))
                                                  .useTextureView(false) //use TextureView or SurfaceView
                                                  .debug(isDebugModel)
                                                  .build();
        // The library is initialized with the application context, while the video instance below
        // is obtained with the activity itself.
        Monetize.init(currentActivity.getApplicationContext(), config);

        rewardedVideo = Monetize.getRewardedVideoInstance(currentActivity);
        isComponentsInitialized = true;
    }

    @Override
    public boolean isBannerAdAvaliable() {
        return false;
    }

    @Override
    public boolean isVideoAdAvaliable() {
        // Asks the library whether a video is loaded; returns false before initialization.
        return isVideoReady();
    }




    /**
     * Resolves the app's label resource from its own package info. If labelRes is 0 (a literal
     * label) getString throws, and the exception path returns an empty string.
     */
    private static synchronized String getAppName(Context pContext)
    {
        try {
            PackageManager pm = pContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(pContext.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return pContext.getResources().getString(labelRes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public int getPriority(final String adType) {
        int priority = 0;
        if (adType.equals("inst")) {
            priority = getInstAdPriority(getPluginName(), 0);
        } else if(adType.equals("video")) {
            priority = getVideoAdPriority(getPluginName(), 10);
        } else if(adType.equals("banner")) {
            priority = getBannerAdPriority(getPluginName(), 0);
        }
        return priority;
    }

    @Override
    public void enableTestMode() {
        isDebugModel = true;
    }

    @Override
    public void preloadAd(Activity activity, IGameworksADPreloadListener preloadListener) {
        // The listener is stored before the appid check, so it is kept even when no load starts.
        this.preloadListener = preloadListener;
        final String appid = getAppid(getPluginName());
        // An appid that is empty or the literal text "null" stops the preload.
        if(TextUtils.isEmpty(appid) || TextUtils.equals(appid, "null")) {
            GLog.LogWarning("GWADSDK_taptap::preloadAd: appid is null.Exit");
            return;
        }


        // Because && binds tighter than ||, this returns when the plugin is uninitialized, or when
        // both the inst and video priorities are 1 or less.
        if (!isComponentsInitialized || getPriority("inst") <= 1 && getPriority("video") <= 1) {
            return;
        }
        // Each preloadAd replaces the previous library listener. The callbacks read the listener
        // fields at event time, so setters called later still take effect.
        rewardedVideo.setRewardedVideoListener(new RewardedVideo.RewardedVideoListener() {
            @Override
            public void onRewardedVideoLoaded() {
                GLog.LogWarning("GWADSDK_taptap::缓存成功,有可播放的广告");

                videoAdAvaliable = true;

                if(GWADSDK_taptap.this.preloadListener != null) {
                    // The preload listener gets both success and video-loaded notices. On errors
                    // it is never notified; only retries happen.
                    GWADSDK_taptap.this.preloadListener.onPreloadSuccess(getPluginName());
                    GWADSDK_taptap.this.preloadListener.onVideoADLoaded(getPluginName());
                }
                // A successful load restores the full retry budget of five.
                retryCount = 5;
            }

            @Override
            public void onRewardedVideoPlayed() {

            }

            @Override
            public void onRewardedVideoClosed(boolean isCompleteViewing) {
                // A completed view fires show success, then close, then reward success. An early
                // exit fires show failed and reward failed instead.
                if(isCompleteViewing) {
                    if (videoListener != null) {
                        videoListener.onShowSuccess(getPluginName());
                    }
                    if (videoListener != null) {
                        //用一个显示的close来处理这个回调
                        videoListener.onADClose("adClose");
                    }
                    if (rewardListener != null) {
                        //调用此插件的回调，而不是其他平台插件的回调
                        rewardListener.onADRewardSuccess(getPluginName());
                    }

                }
                else {
                    if (videoListener != null) {
                        videoListener.onShowFailed(getPluginName(), "广告没播放完毕就退出，回调失败！");
                    }
                    if (rewardListener != null) {
                        rewardListener.onADRewardFailed("fail", "reward not complete");
                    }
                }

                // Runs after every close, whatever the outcome, so the next video starts loading
                // without a new preloadAd call.
                reloadAd(currentActivity);

            }

            @Override
            public void onRewardedVideoError(int code, final String msg) {
                // Each error spends one retry. For example, after five consecutive errors with no
                // successful load the count reaches 0, and a sixth error schedules nothing.
                GLog.LogError(String.format("GWADSDK_taptap onRewardedVideoError 0x%x, %s",
                        code, getErrorMessage(code)));
                if(retryCount > 0) {
                    retryCount --;
                    reloadAd(currentActivity);
                }
            }
        });

        rewardedVideo.load();

    }

    /**
     * The five listed codes get a description appended after the number; any other code leaves
     * only the prefix with the number.
     */
    private static String getErrorMessage(int code) {
        StringBuilder stringBuilder = new StringBuilder();
        //发送广告请求失败，此次请求未能获取到广告收益
        stringBuilder.append("TAPDB广告返回了一个错误，错误代码 " + code);
        switch (code) {
            case 35:
                stringBuilder.append("内部错误");
                break;
            case 17:
                stringBuilder.append("无效广告");
                break;
            case 33:
                stringBuilder.append("尚未加载广告");
                break;
            case 32:
                stringBuilder.append("仍在加载中");
                break;
            case 48:
                stringBuilder.append("缺少权限");
                break;
        }

        return stringBuilder.toString();
    }

    @Override
    public boolean isInstAdAvaliable() {
        return false;
    }

    private boolean isVideoReady() {
        if (!isComponentsInitialized) {
            return false;
        }

        return rewardedVideo.isLoaded();
    }


    /**
     * Shared by the error and load callbacks. It starts at 5, and preloadAd does not reset it.
     */
    private int retryCount = 5;


    @Override
    public void reloadAd(Activity activity) {

        // The delay is 5000 ms, and the checks run when the task fires. A destroy during the delay
        // therefore prevents the load.
        RunDelayAction(5 * 1000, new Runnable() {
            @Override
            public void run() {
                String appid = getAppid(getPluginName());
                if(!isComponentsInitialized || TextUtils.isEmpty(appid) || TextUtils.equals(appid, "null")) {
                    return;
                }
                rewardedVideo.load();
            }
        });

    }

    @Override
    public void showAd(Activity activity, String adType) {
        // "inst" does nothing and notifies no one. Every other string, including "banner", is
        // treated as a video request.
        if (adType.equals("inst")) {
            //插屏、开屏广告不处理
        } else {
            //处理激励广告
            showVideoAd(activity);
        }
    }

    @Override
    public void showInstAd(Activity activity) {
        // Reports failure with "fail" in the plugin-name argument instead of getPluginName().
        if (videoListener != null) {
            videoListener.onShowFailed("fail", "no ad");
        }
    }

    @Override
    public void showVideoAd(Activity activity) {
        // Without initialization the failure is reported at once on the calling thread.
        if (!isComponentsInitialized) {
            if (videoListener != null) {
                videoListener.onShowFailed("fail", "not ready");
            }
            return;
        }

        // Whether a video is loaded is checked on the UI thread when the runnable runs, not when
        // it is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (rewardedVideo.isLoaded()) {
                    rewardedVideo.show();
                } else {
                    if (videoListener != null) {
                        //广告组件已初始化完毕，但video未完成
                        videoListener.onShowFailed(getPluginName(), "rewardad not loaded.");
                    }
                }
            }
        });
    }

    @Override
    public void setAdListener(IGameworksADShowListener videolistener) {
        // The same listener receives results from showInstAd, showVideoAd and the close callback.
        this.videoListener = videolistener;
    }

    /**
     * Banner calls are no-ops, matching isBannerAdAvaliable returning false.
     */
    @Override
    public void showBanner(Activity activity) {

    }

    @Override
    public void hideBanner(Activity activity) {

    }

    @Override
    public void reloadBanner(Activity activity) {

    }

    @Override
    public void setBannerLayoutGravity(int gravity) {

    }

    @Override
    public void setBannerListener(IGameworksADBannerListener bannerListener) {

    }

    @Override
    public void setAdRewardListener(IGameworksADRewardListener rewardlistener) {
        this.rewardListener = rewardlistener;
    }


    /**
     * The event-track listener is ignored.
     */
    @Override
    public void setAdEventTrackListener(IGameworksAdEventTrackListener listener) {

    }

    @Override
    public void onActivityStart(Activity activity) {

    }

    @Override
    public void onActivityResume(Activity activity) {

    }

    @Override
    public void onActivityPause(Activity activity) {

    }

    @Override
    public void onActivityStop(Activity activity) {

    }

    @Override
    public void onActivityDestroy(Activity activity) {
        // After this, reloads, shows and readiness checks return early until initComponents runs
        // again.
        isComponentsInitialized = false;
        rewardedVideo = null;
    }


}
