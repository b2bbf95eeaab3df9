/*
 * Runs the ad plug-in end to end under Robolectric. It points MonetizeUtils at a locally started
 * ad server through a system property, wires listeners that print every callback, then inits,
 * preloads and waits for onVideoADLoaded. It then shows the ad, takes the dialog Robolectric last
 * opened and plays the device's part: it registers the video's length with the shadow media
 * player, raises the fake surface's callbacks and moves the main looper's clock past the video's
 * end before tapping close.
 */
package com.brineria.gameworks_adsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;

import app.core.MonetizeUtils;
import app.rewarded.RewardedVideoDialog;

import com.brineria.gameworks_adsdk.gwadsdk_taptap.GWADSDK_taptap;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADRewardListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.adserver.AdServer;

/**
 * The example start: does what the GameWorks core does with the plug-in (settings, an Activity,
 * listeners, init, preload, show), and what the device does (the video surface, the media
 * player's clock, a tap on the close button), against the stand-in ad server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoExample {

    @Test
    public void preloadShowAndReward() throws Exception {
        AdServer server = AdServer.start();
        // getApiBase reads this property on every call, so requests built on it from here on go to
        // the local server.
        System.setProperty(MonetizeUtils.API_BASE_PROPERTY, server.getApiBase());
        System.setProperty("gameworks.taptap.appid", "demo-app-7001");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Set by onVideoADLoaded and polled by the wait loop below.
        final AtomicBoolean loaded = new AtomicBoolean();
        GWADSDK_taptap plugin = new GWADSDK_taptap();
        plugin.setAdListener(new IGameworksADShowListener() {
            public void onShowSuccess(String plugin) { print("onShowSuccess(" + plugin + ")"); }
            public void onShowFailed(String plugin, String message) { print("onShowFailed(" + plugin + ", " + message + ")"); }
            public void onADClose(String reason) { print("onADClose(" + reason + ")"); }
        });
        plugin.setAdRewardListener(new IGameworksADRewardListener() {
            public void onADRewardSuccess(String plugin) { print("onADRewardSuccess(" + plugin + ")"); }
            public void onADRewardFailed(String plugin, String message) { print("onADRewardFailed(" + plugin + ", " + message + ")"); }
        });
        plugin.initComponents(activity);
        print("plug-in " + plugin.getPluginName() + " " + plugin.getVersionCode() + ", video priority " + plugin.getPriority("video"));
        plugin.preloadAd(activity, new IGameworksADPreloadListener() {
            public void onPreloadSuccess(String plugin) { print("onPreloadSuccess(" + plugin + ")"); }
            public void onVideoADLoaded(String plugin) { print("onVideoADLoaded(" + plugin + ")"); loaded.set(true); }
        });
        // Waits at most 30 s. Each pass drains the main looper, where posted callbacks run only
        // when it is idled, then sleeps 20 ms so background work can move on. A timeout fails
        // nothing; the loop just ends and the next line prints what the plug-in reports.
        for (long end = System.currentTimeMillis() + 30000; !loaded.get() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("isVideoAdAvaliable: " + plugin.isVideoAdAvaliable());

        plugin.showAd(activity, "video");
        // Runs whatever showAd posted, so the dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds only while the ad's dialog is the latest one opened.
        RewardedVideoDialog dialog = (RewardedVideoDialog) ShadowDialog.getLatestDialog();
        print("dialog showing: " + dialog.isShowing());

        // The device: the cached video lasts its advertised duration, the surface comes up.
        long durationMillis = dialog.adInfo.video.duration * 1000;
        // The shadow player plays no real media, so it is told that this url lasts durationMillis
        // and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dialog.adInfo.video.url),
                new ShadowMediaPlayer.MediaInfo((int) durationMillis, 0));
        SurfaceHolder holder = dialog.surfaceHolder;
        // Robolectric makes no real surface, so each registered callback is told by hand that it
        // was created.
        for (SurfaceHolder.Callback callback : shadowOf(dialog.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        print("5 s in, played: playing " + dialog.mediaPlayer.isPlaying() + ", remaining text \"" + dialog.remainText.getText() + "\"");
        // Adds durationMillis - 4000, leaving the clock one second past the video's end: a 15 s
        // video is 15000 ms, so 11000 ms more, 16000 ms in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(durationMillis - 4000));
        print("video over: close button visible " + (dialog.closeButton.getVisibility() == android.view.View.VISIBLE));

        // The idle after the click runs whatever it posted before the server is stopped.
        dialog.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        System.out.println("[example] done");
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
