/*
 * Loads, caches and shows one rewarded video ad at a time. load marks the instance busy and starts
 * a worker task that sends the request. The response reaches cacheAd or failLoad through a
 * ResultListener, and cacheAd downloads the media before publishing the ad and its expiry.
 * Listener callbacks are posted to the main handler, and show hands off to ShowVideoTask there.
 * The loading flag, ad and expireTime are shared between worker threads and the main thread, and
 * together they decide isLoaded.
 */
package app.rewarded;

import app.core.AsyncExecutors;
import app.core.JsonResponseTask;
import app.core.MonetizeUtils;
import app.core.EvsaNorLog;
import app.core.WebViewPool;
import app.ids.AdIdInfo;
import app.log.ErrorReporter;

import android.content.Context;

import com.evsanor.monetize.RewardedVideo;
import com.evsanor.monetize.common.widget.JavaScriptBridgeWebView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoImpl implements RewardedVideo, RewardedVideoDialog.VideoController {
    /**
     * True from the start of load until cacheAd succeeds or failLoad runs; a second load is
     * refused in the meantime.
     */
    public AtomicBoolean loading = new AtomicBoolean(false);
    public volatile AdData ad;
    /**
     * Wall-clock milliseconds after which the cached ad may not be shown; zero makes every check
     * fail.
     */
    public long expireTime;
    public Context context;
    public String appId;
    /**
     * Resolved on the first load and reused afterwards. It stays null if the lookup throws, so the
     * next load tries again.
     */
    public String deviceId;
    public boolean useTextureView;
    public RewardedVideoListener listener;
    public RewardedVideoDialog dialog;
    public AtomicBoolean showing = new AtomicBoolean(false);
    public JavaScriptBridgeWebView webView;

    public RewardedVideoImpl(Context context, String appId, boolean useTextureView) {
        this.context = context;
        this.appId = appId;
        this.useTextureView = useTextureView;
    }

    @Override
    public synchronized void load() {
        if (loading.get()) {
            if (listener != null) {
                listener.onRewardedVideoError(32, "Advertisement is still loading.");
            }
        } else {
            loading.set(true);
            // Clearing the old ad and expiry first makes isLoaded false at once, before the
            // request is even sent.
            ad = null;
            expireTime = 0L; // cancel expire

            Runnable loadTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (deviceId == null) {
                            AdIdInfo advertisingId = MonetizeUtils.getAdvertisingId(context);
                            // Without an advertising ID the empty string is stored, which stops
                            // later loads from repeating the lookup.
                            deviceId = (advertisingId != null ? advertisingId.adId : "");
                        }
                    } catch (Exception e) {
                        // lookup failures are ignored
                    }

                    Context context = RewardedVideoImpl.this.context;
                    String appId = RewardedVideoImpl.this.appId;
                    String deviceId = RewardedVideoImpl.this.deviceId;
                    // Routes the network result back: a parsed ad goes to cacheAd, and a failure
                    // is logged and resets state through failLoad with error 35.
                    ResultListener<AdData> listener = new ResultListener<AdData>() {
                        @Override
                        public void cacheAd(AdData result) {
                            RewardedVideoImpl.this.cacheAd(result);
                        }


                        @Override
                        public void notifyLoadFailed(String message) {
                            EvsaNorLog.error("Retrieve ad error " + message);
                            failLoad(RewardedVideoImpl.this, 35, message);
                        }
                    };

                    JSONObject params = MonetizeUtils.buildCommonParams(context, deviceId);

                    // A failed put is only logged; the request is still sent without appId.
                    try {
                        params.put("appId", appId);
                    } catch (JSONException e) {
                        EvsaNorLog.error(ErrorReporter
                                .newMessage("Put appid parameters failed + ").append(e.getMessage()).toString());
                        e.printStackTrace();
                    }

                    String endpoint = MonetizeUtils.getApiBase() + "v2/sales/retrieve/rewarded";
                    String body = params.toString();

                    ResponseCallback delegate = new ResponseCallback(listener);
                    Runnable command = new JsonResponseTask(delegate, endpoint, body);
                    AsyncExecutors.getWorkerPool().execute(command);
                }
            };

            AsyncExecutors.getWorkerPool().execute(loadTask);
        }
    }

    @Override
    public void setRewardedVideoListener(RewardedVideoListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLoaded() {
        // All three must hold. For example, an ad with timeout 300 cached at time T stays loaded
        // until T + 300000 ms, and starting a reload hides it at once.
        return System.currentTimeMillis() <= expireTime &&
                !loading.get() &&
                ad != null;
    }

    @Override
    public void show() {
        // Posted to the main handler because ShowVideoTask builds and shows a dialog.
        ShowVideoTask task = new ShowVideoTask(this);
        AsyncExecutors.getMainHandler().post(task);
    }

    /**
     * Downloads happen on a worker thread; the load counts as finished only after this task
     * succeeds.
     */
    public final void cacheAd(final AdData ad) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    WebViewPool.INSTANCE.prewarm(context.getApplicationContext());
                    // The && chain stops at the first failed download, so later URLs are not
                    // fetched and the whole load fails with "Cache ad error".
                    boolean success = MonetizeUtils.cacheUrl(ad.video.url) &&
                            MonetizeUtils.cacheUrl(ad.landingPage.imageUrl) &&
                            MonetizeUtils.cacheUrl(ad.landingPage.iconUrl);
                    if (success) {
                        // Replaces the remote URLs with local cached paths, so playback and the
                        // pages use the downloaded copies.
                        ad.video.url = MonetizeUtils.getCachedPath(ad.video.url);
                        ad.landingPage.imageUrl = MonetizeUtils.getCachedPath(ad.landingPage.imageUrl);
                        ad.landingPage.iconUrl = MonetizeUtils.getCachedPath(ad.landingPage.iconUrl);
                        // The templates are filled with the local image and icon paths, which is
                        // why this step must follow the swap above.
                        ad.landingPage.html = replaceTemplates(ad.landingPage.html, ad.landingPage.imageUrl, ad.landingPage.iconUrl);
                        ad.landingPage.bannerHtml = replaceTemplates(ad.landingPage.bannerHtml, ad.landingPage.imageUrl, ad.landingPage.iconUrl);
                        // Example: a timeout of 600 gives an expiry ten minutes after caching
                        // finished, not ten minutes after the request.
                        expireTime = ad.timeout * 1000 + System.currentTimeMillis();
                        // The expiry is set before the ad is published and loading is cleared;
                        // only then is the loaded callback posted.
                        RewardedVideoImpl.this.ad = ad;
                        loading.set(false);
                        notifyLoaded();
                    } else {
                        failLoad(RewardedVideoImpl.this, 35, "Cache ad error");
                    }
                } catch (Exception e) {
                    // Any exception here, such as a failed prewarm or a failed path lookup, ends
                    // the load with error 35 and the exception message.
                    ErrorReporter.logException(e, ErrorReporter
                            .newMessage("Finish loading error "));
                    failLoad(RewardedVideoImpl.this, 35, e.getMessage());
                }
            }
        };
        AsyncExecutors.getWorkerPool().execute(task);
    }

    /**
     * Reads the listener on the main thread when the task runs, so callbacks arrive there and a
     * listener cleared in the meantime gets nothing.
     */
    public final void notifyError(final int code, final String message) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                RewardedVideoListener current = listener;
                if (current != null) {
                    current.onRewardedVideoError(code, message);
                }
            }
        };
        AsyncExecutors.getMainHandler().post(task);
    }

    public final void notifyLoaded() {
        Runnable task = new LoadedNotifier(this);
        AsyncExecutors.getMainHandler().post(task);
    }

    /**
     * Shared by the network failure path and cacheAd. It resets state so a new load is allowed
     * before the error is reported.
     */
    public static void failLoad(RewardedVideoImpl self, int errorCode, String message) {
        self.ad = null;
        self.loading.set(false);
        self.notifyError(errorCode, message);
    }


    /**
     * Replace placeholders with real data.
     */
    public final String replaceTemplates(String html, String background, String icon) {
        // String.replace swaps every occurrence; for example, a page with two {{icon}} tags gets
        // the icon path in both.
        return html
                .replace("{{background}}", background)
                .replace("{{icon}}", icon);
    }
}
