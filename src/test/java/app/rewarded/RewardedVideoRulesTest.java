/*
 * Exercises RewardedVideoImpl and AdData directly against the harness's local ad server.
 * AdData.parse must reject a response that lacks a key or has a single conversion action. A
 * refused or unreachable retrieve, and a failed asset cache, both report error 35 and clear the
 * loading flag. show reports a distinct error for not loaded, still loading and expired. isLoaded
 * needs an ad, a finished cache and an unexpired time. setUp routes listener callbacks into the
 * harness event list that the assertions compare against.
 */
package app.rewarded;

import static com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport.idle;
import static com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.core.MonetizeUtils;

import com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport;
import com.evsanor.monetize.Monetize;
import com.evsanor.monetize.MonetizeConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.adserver.AdServer;

/** The rules of loading and showing a rewarded video. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoRulesTest {
    private TestSupport t;
    private RewardedVideoImpl video;

    @Before
    public void setUp() throws Exception {
        t = TestSupport.start();
        Monetize.init(t.activity, new MonetizeConfig.Builder().appId("app-1").build());
        // The cast gives the tests access to the implementation's fields, such as appId, loading,
        // ad and expireTime.
        video = (RewardedVideoImpl) Monetize.getRewardedVideoInstance(t.activity);
        video.setRewardedVideoListener(t.events);
    }

    @After
    public void tearDown() {
        t.stop();
    }

    private static JSONObject ad() throws Exception {
        // The JSON is read afresh on each call, so a test can change its copy without touching
        // another.
        try (InputStream in = AdServer.class.getResourceAsStream("rewarded-ad.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * parse signals a bad response with JSONException; if it returns normally, the test fails and
     * shows the JSON.
     */
    private static void assertUnparsable(JSONObject json) {
        try {
            AdData.parse(json);
            fail("parsed " + json);
        } catch (JSONException expected) {
            // every key is required
        }
    }

    @Test
    public void adDataNeedsEveryKeyAndTwoActions() throws Exception {
        // In the bundled ad the second conversion action exists and equals 1.
        assertEquals(1, AdData.parse(ad()).conversion.actions[1]);
        JSONObject noPortrait = ad();
        noPortrait.remove("portrait");
        assertUnparsable(noPortrait);
        JSONObject oneAction = ad();
        oneAction.getJSONObject("conversion").put("actions", new JSONArray().put(0));
        assertUnparsable(oneAction);
    }

    @Test
    public void refusedOrUnreachableRetrieveIsError35() {
        // An empty app id makes the server refuse the retrieve. Stopping the server covers the
        // unreachable case. Both end in error 35.
        video.appId = "";
        video.load();
        waitFor(() -> t.events.has("error 35"));
        assertFalse(video.loading.get());

        // Cleared so the second waitFor has to see a new error 35 and cannot match the first.
        t.events.list.clear();
        video.appId = "app-1";
        t.server.stop();
        video.load();
        waitFor(() -> t.events.has("error 35"));
        assertFalse(video.isLoaded());
    }

    @Test
    public void showReportsNotLoadedLoadingAndExpired() {
        // Trace of the expected list. Show before any load gives error 33. The second load, while
        // the first is still loading, gives error 32, and so does show. The load then finishes
        // with loaded. Show after expiry gives error 17, and show with a valid expiry plays.
        video.show();
        idle();
        video.load();
        video.load();
        video.show();
        idle();
        waitFor(() -> t.events.has("loaded"));
        // Setting expireTime one millisecond in the past makes the cached ad count as expired
        // without waiting.
        video.expireTime = System.currentTimeMillis() - 1;
        video.show();
        idle();
        video.expireTime = System.currentTimeMillis() + 60000;
        video.show();
        idle();
        assertEquals(Arrays.asList("error 33", "error 32", "error 32", "loaded", "error 17", "played"), t.events.list);
    }

    @Test
    public void isLoadedOnlyOnceCachingEndedAndBeforeExpiry() throws Exception {
        video.ad = AdData.parse(ad());
        video.expireTime = System.currentTimeMillis() + 60000;
        // While the loading flag is set, the cache counts as still running, and an ad with a
        // future expiry is not enough.
        video.loading.set(true);
        assertFalse(video.isLoaded());
        video.loading.set(false);
        assertTrue(video.isLoaded());
        video.ad = null;
        assertFalse(video.isLoaded());
    }

    @Test
    public void cachingFailureIsError35() throws Exception {
        // The "{{server}}" placeholders are replaced with the running server's address so the
        // asset urls resolve.
        AdData ad = AdData.parse(new JSONObject(ad().toString().replace("{{server}}", t.server.getBaseUrl())));
        // Only the icon points at a missing file. The video is still fetched and stays on disk, as
        // the file check at the end shows, while caching as a whole fails.
        ad.landingPage.iconUrl = t.server.getBaseUrl() + "files/missing.png";
        video.loading.set(true);
        video.cacheAd(ad);
        waitFor(() -> t.events.has("error 35"));
        assertFalse(video.loading.get());
        assertTrue(new java.io.File(MonetizeUtils.getCachedPath(ad.video.url)).exists());
    }
}
