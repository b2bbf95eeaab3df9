package com.brineria.gameworks_adsdk.gwadsdk_taptap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;

import app.core.MonetizeUtils;
import app.rewarded.RewardedVideoDialog;
import app.rewarded.RewardedVideoImpl;

import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADRewardListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;
import com.evsanor.monetize.RewardedVideo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.adserver.AdServer;

/** Runs the plug-in as the core does, against the stand-in ad server. */
public final class TestSupport {
    public static final String APP_ID_PROPERTY = "gameworks.taptap.appid";

    public AdServer server;
    public Activity activity;
    public GWADSDK_taptap plugin = new GWADSDK_taptap();
    public final Events events = new Events();

    public static TestSupport start() throws Exception {
        TestSupport support = new TestSupport();
        support.server = AdServer.start();
        // System properties are shared by the whole JVM, so stop() must clear them; otherwise
        // later tests would see this run's port.
        System.setProperty(MonetizeUtils.API_BASE_PROPERTY, support.server.getApiBase());
        System.setProperty(APP_ID_PROPERTY, "app-1");
        support.activity = Robolectric.buildActivity(Activity.class).setup().get();
        support.plugin.setAdListener(support.events);
        support.plugin.setAdRewardListener(support.events);
        return support;
    }

    public void stop() {
        server.stop();
        System.clearProperty(MonetizeUtils.API_BASE_PROPERTY);
        System.clearProperty(APP_ID_PROPERTY);
        // The priority properties are cleared here because tests may set them, although start()
        // does not.
        System.clearProperty("gameworks.taptap.video.priority");
        System.clearProperty("gameworks.taptap.inst.priority");
    }

    /** initComponents and preloadAd, until the ad is loaded. */
    public void load() {
        plugin.initComponents(activity);
        plugin.preloadAd(activity, events);
        // "loaded" is recorded by both the host's and the library's loaded callback, so either one
        // ends the wait.
        waitFor(() -> events.has("loaded"));
    }

    /** showAd, then the device brings up the surface of a video that lasts its advertised duration. */
    public RewardedVideoDialog show() {
        plugin.showAd(activity, "video");
        // Runs the posted work so the dialog is on screen and is the latest dialog.
        idle();
        RewardedVideoDialog dialog = (RewardedVideoDialog) ShadowDialog.getLatestDialog();
        // ShadowMediaPlayer can only prepare a source it has media info for. The duration in
        // seconds becomes milliseconds, so 30 gives 30000; the cast applies before the
        // multiplication, so a fractional 15.5 would give 15000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dialog.adInfo.video.url),
                new ShadowMediaPlayer.MediaInfo((int) dialog.adInfo.video.duration * 1000, 0));
        // The fake surface holder does not create a surface by itself, so each registered callback
        // is told that the dialog's holder now has one.
        for (SurfaceHolder.Callback callback : shadowOf(dialog.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(dialog.surfaceHolder);
        }
        idle();
        return dialog;
    }

    public RewardedVideoImpl video() {
        try {
            // Reads the plug-in's private field by name; renaming it makes this throw
            // AssertionError.
            Field field = GWADSDK_taptap.class.getDeclaredField("rewardedVideo");
            field.setAccessible(true);
            return (RewardedVideoImpl) field.get(plugin);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public long requests(String text) {
        // Matches plain text against each logged line, which is "METHOD path body" plus any Range
        // header.
        return server.requests.stream().filter(r -> r.contains(text)).count();
    }

    public static void idle() {
        // Runs every task that is due now on the paused main looper; advance() also moves the
        // clock forward, which releases delayed tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the worker threads do their part. */
    public static void waitFor(BooleanSupplier condition) {
        // Real time, not looper time, with a 20-second limit. Each round runs the looper and then
        // sleeps 10 ms so that background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every callback of the host's and the library's listeners, in order. */
    public static final class Events implements IGameworksADShowListener, IGameworksADPreloadListener,
            IGameworksADRewardListener, RewardedVideo.RewardedVideoListener {
        /**
         * A copy-on-write list, since callbacks may arrive on worker threads while the test reads
         * it.
         */
        public final List<String> list = new CopyOnWriteArrayList<String>();

        public boolean has(String event) {
            return list.contains(event);
        }

        public void onShowSuccess(String plugin) { list.add("showSuccess " + plugin); }
        public void onShowFailed(String plugin, String message) { list.add("showFailed " + plugin + " " + message); }
        public void onADClose(String reason) { list.add("close " + reason); }
        public void onPreloadSuccess(String plugin) { list.add("preloadSuccess " + plugin); }
        public void onVideoADLoaded(String plugin) { list.add("loaded"); }
        public void onADRewardSuccess(String plugin) { list.add("rewardSuccess " + plugin); }
        public void onADRewardFailed(String plugin, String message) { list.add("rewardFailed " + plugin + " " + message); }
        public void onRewardedVideoLoaded() { list.add("loaded"); }
        public void onRewardedVideoPlayed() { list.add("played"); }
        public void onRewardedVideoClosed(boolean complete) { list.add("closed " + complete); }
        /**
         * Only the code is recorded, so tests compare strings such as "error 48".
         */
        public void onRewardedVideoError(int code, String message) { list.add("error " + code); }
    }
}
