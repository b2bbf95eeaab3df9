/*
 * Drives the plug-in class through the calls its host makes, against the harness's local ad server
 * and event list. It covers initialisation and its priority switches, preload and retry,
 * availability, and showing the rewarded dialog with its countdown, mute and pause. It also covers
 * the reward for watching to the end, the confirm dialog on an early close, and inst and banner
 * calls that serve nothing. advance moves the looper clock, idle runs due tasks, waitFor polls for
 * work on worker threads, and requests counts the recorded server requests that contain a text.
 */
package com.brineria.gameworks_adsdk.gwadsdk_taptap;

import static com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport.advance;
import static com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport.idle;
import static com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.core.MonetizeUtils;
import app.rewarded.RewardedVideoDialog;
import app.rewarded.RewardedVideoImpl;

import com.evsanor.monetize.Monetize;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/** The plug-in's jobs as the GameWorks core runs them. */
@RunWith(RobolectricTestRunner.class)
public class GWADSDK_taptapTest {
    private TestSupport t;

    @Before
    public void setUp() throws Exception {
        t = TestSupport.start();
    }

    @After
    public void tearDown() {
        t.stop();
    }

    @Test
    public void initComponentsSetsUpTheVideoUnlessItsPriorityIsLow() {
        // Test mode shows up as Monetize.config.debug being true.
        t.plugin.enableTestMode();
        t.plugin.initComponents(t.activity);
        assertEquals("taptap", t.plugin.getPluginName());
        assertEquals(10, t.plugin.getPriority("video"));
        assertEquals("app-1", Monetize.config.appId);
        assertTrue(Monetize.config.debug);
        t.plugin.showVideoAd(t.activity);
        idle();
        // Showing before any load reports "not loaded" through the listener.
        assertEquals(Arrays.asList("showFailed taptap rewardad not loaded."), t.events.list);

        // With the video priority property at "1" before a new instance initialises, that instance
        // has no video ready. showVideoAd fails with "not ready", and preloadAd adds no event, so
        // the list stays at two.
        System.setProperty("gameworks.taptap.video.priority", "1");
        GWADSDK_taptap low = new GWADSDK_taptap();
        low.setAdListener(t.events);
        low.initComponents(t.activity);
        low.showVideoAd(t.activity);
        assertEquals("showFailed fail not ready", t.events.list.get(1));
        System.setProperty("gameworks.taptap.inst.priority", "5");
        low.preloadAd(t.activity, t.events);
        assertEquals(2, t.events.list.size());
    }

    @Test
    public void preloadRetrievesAndCachesTheAd() throws Exception {
        t.load();
        assertEquals(Arrays.asList("preloadSuccess taptap", "loaded"), t.events.list);
        String retrieve = t.server.requests.get(0);
        // The retrieve is a POST whose JSON body carries the app id and the device id, followed by
        // three asset fetches under /files/.
        assertTrue(retrieve, retrieve.startsWith("POST /api/v2/sales/retrieve/rewarded"));
        assertTrue(retrieve, retrieve.contains("\"appId\":\"app-1\"") && retrieve.contains("\"deviceId\":\"" + t.video().deviceId + "\""));
        assertEquals(3, t.requests("GET /files/"));
        assertTrue(t.plugin.isVideoAdAvaliable());
    }

    @Test
    public void preloadWithoutAppIdStops() {
        t.plugin.initComponents(t.activity);
        // Setting the property to "null" after initComponents is enough for preloadAd to send
        // nothing, even after 6 s.
        System.setProperty(TestSupport.APP_ID_PROPERTY, "null");
        t.plugin.preloadAd(t.activity, t.events);
        advance(6000);
        assertTrue(t.server.requests.isEmpty());
        assertFalse(t.plugin.isVideoAdAvaliable());
    }

    @Test
    public void serverRefusalIsRetriedFiveTimesAndALoadRestoresTheBudget() throws Exception {
        // The refused app id is read at init. Restoring the property afterwards does not change
        // it, which is why the retries keep failing until appId is set directly.
        System.setProperty(TestSupport.APP_ID_PROPERTY, "");
        t.plugin.initComponents(t.activity);
        System.setProperty(TestSupport.APP_ID_PROPERTY, "app-1");
        t.plugin.preloadAd(t.activity, t.events);
        waitFor(() -> t.requests("retrieve") == 1 && !t.video().loading.get());
        // Retries come 5 s of looper time apart, so the retrieve count goes 1, 2, 3.
        for (int retry = 1; retry <= 2; retry++) {
            advance(5000);
            final int expected = retry + 1;
            waitFor(() -> t.requests("retrieve") == expected && !t.video().loading.get());
        }
        t.video().appId = "app-1";
        // The fourth retrieve succeeds, and a successful load restores the retry budget.
        advance(5000);
        waitFor(() -> t.events.has("loaded"));
        t.video().appId = "";
        t.video().load();
        // After a new failing load, six rounds bring the original request plus five retries and no
        // more: 4 earlier retrieves plus 6 gives 10.
        for (int retry = 1; retry <= 6; retry++) {
            waitFor(() -> !t.video().loading.get());
            // Idling first lets the failure handler schedule the next retry before the clock
            // moves.
            idle();
            advance(5000);
        }
        waitFor(() -> !t.video().loading.get());
        assertEquals(4 + 6, t.requests("retrieve"));
    }

    @Test
    public void availabilityFollowsTheCachedAdAndItsExpiry() throws Exception {
        assertFalse(t.plugin.isVideoAdAvaliable());
        t.load();
        assertTrue(t.plugin.isVideoAdAvaliable());
        assertFalse(t.plugin.isInstAdAvaliable());
        assertFalse(t.plugin.isBannerAdAvaliable());
        // Availability checks the expiry on every call.
        t.video().expireTime = System.currentTimeMillis() - 1;
        assertFalse(t.plugin.isVideoAdAvaliable());
    }

    @Test
    public void showPlaysTheCachedVideoWithItsBannerPage() throws Exception {
        t.load();
        RewardedVideoDialog dialog = t.show();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.mediaPlayer.isPlaying());
        advance(1000);
        assertEquals("14 s", dialog.remainText.getText().toString());
        // During playback the web view shows a page built around the icon; after the end it
        // switches to the landing page html.
        String page = shadowOf(dialog.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<img src=\"" + dialog.adInfo.landingPage.iconUrl + "\">"));
        // The video url has been rewritten to the cached file in the cache directory.
        assertTrue(dialog.adInfo.video.url.startsWith(t.activity.getCacheDir().getPath()));
        waitFor(() -> t.requests("\"event\":\"view\"") == 1);
        // A hidden window pauses the player, and a visible one resumes it, through the dialog's
        // LifecycleView.
        dialog.lifecycleView.dispatchWindowVisibilityChanged(View.GONE);
        assertFalse(dialog.mediaPlayer.isPlaying());
        dialog.lifecycleView.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(dialog.mediaPlayer.isPlaying());
    }

    @Test
    public void muteTogglesVolumeAndIcon() throws Exception {
        t.load();
        RewardedVideoDialog dialog = t.show();
        dialog.muteButton.performClick();
        // Muting sets volume 0 and abandons audio focus, with the dialog as its own focus
        // listener; unmuting sets 1.
        assertEquals(0f, shadowOf(dialog.mediaPlayer).getLeftVolume(), 0f);
        assertSame(dialog, shadowOf(dialog.audioManager).getLastAbandonedAudioFocusListener());
        assertEquals(icon("evsanor_monetize_mute_on"), shadowOf(dialog.muteButton.getDrawable()).getCreatedFromResId());
        dialog.muteButton.performClick();
        assertEquals(1f, shadowOf(dialog.mediaPlayer).getLeftVolume(), 0f);
        assertEquals(icon("evsanor_monetize_mute_off"), shadowOf(dialog.muteButton.getDrawable()).getCreatedFromResId());
    }

    private int icon(String name) {
        return t.activity.getResources().getIdentifier(name, "drawable", t.activity.getPackageName());
    }

    @Test
    public void watchingToTheEndRewardsThenReloads() throws Exception {
        t.load();
        RewardedVideoDialog dialog = t.show();
        // 16 s covers the whole video, so the close button appears and the landing page loads.
        advance(16000);
        assertEquals(View.VISIBLE, dialog.closeButton.getVisibility());
        assertEquals(dialog.adInfo.landingPage.html, shadowOf(dialog.webView).getLastLoadDataWithBaseURL().data);
        t.events.list.clear();
        dialog.closeButton.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(dialog.mediaPlayer).getState());
        assertSame(dialog, shadowOf(dialog.audioManager).getLastAbandonedAudioFocusListener());
        // The reward is reported after the show and close events.
        assertEquals(Arrays.asList("showSuccess taptap", "close adClose", "rewardSuccess taptap"), t.events.list);
        advance(5000);
        // Five seconds after closing, a reload makes a second retrieve.
        waitFor(() -> t.requests("retrieve") == 2);
    }

    @Test
    public void closingEarlyAsksThenLosesTheReward() throws Exception {
        t.load();
        RewardedVideoDialog dialog = t.show();
        // At 6 s, back opens a Notice dialog and pauses. At 3 s, in the test further down, back
        // and the countdown text do nothing.
        advance(6000);
        dialog.onBackPressed();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Notice", text(notice, "title_tv"));
        assertFalse(dialog.mediaPlayer.isPlaying());
        // The positive button resumes playback.
        notice.findViewById(id("positive_tv")).performClick();
        assertTrue(dialog.mediaPlayer.isPlaying());

        // Tapping the countdown text asks again. The negative button then closes without a reward
        // and reports a close event to the server.
        dialog.remainText.performClick();
        t.events.list.clear();
        ShadowDialog.getLatestDialog().findViewById(id("negative_tv")).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("showFailed taptap 广告没播放完毕就退出，回调失败！",
                "rewardFailed fail reward not complete"), t.events.list);
        waitFor(() -> t.requests("\"event\":\"close\"") == 1);
    }

    @Test
    public void backBeforeMinDurationDoesNothing() throws Exception {
        t.load();
        RewardedVideoDialog dialog = t.show();
        advance(3000);
        dialog.onBackPressed();
        dialog.remainText.performClick();
        // No new dialog appeared: the latest one is still the ad dialog itself.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.mediaPlayer.isPlaying());
    }

    @Test
    public void instAndBannerCallsServeNothingAndDestroyDropsTheVideo() throws Exception {
        t.load();
        t.events.list.clear();
        t.plugin.showInstAd(t.activity);
        t.plugin.showAd(t.activity, "inst");
        t.plugin.showBanner(t.activity);
        idle();
        // The three inst and banner calls yield a single failure event and no dialog.
        assertEquals(Arrays.asList("showFailed fail no ad"), t.events.list);
        assertNull(ShadowDialog.getLatestDialog());
        t.plugin.reloadAd(t.activity);
        // Destroy drops the video instance. showAd("video") then fails with "not ready", and no
        // retrieve follows the first one.
        t.plugin.onActivityDestroy(t.activity);
        assertNull(t.video());
        assertFalse(t.plugin.isVideoAdAvaliable());
        t.plugin.showAd(t.activity, "video");
        advance(5000);
        assertEquals("showFailed fail not ready", t.events.list.get(1));
        assertEquals(1, t.requests("retrieve"));
    }

    private String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(name))).getText().toString();
    }

    private int id(String name) {
        return MonetizeUtils.getIdResId(t.activity, name);
    }
}
