/*
 * Turns one ad response from JSON into a mutable data holder with three nested parts: video,
 * landing page and conversion. parse reads every value with the strict get accessors. Any missing
 * or wrongly typed key therefore throws JSONException, and no partly filled AdData is returned.
 */
package app.rewarded;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdData {
    public int sales;
    public long timeout;
    public Video video;
    public LandingPage landingPage;
    public Conversion conversion;

    public static AdData parse(JSONObject json) throws JSONException {
        AdData ad = new AdData();
        ad.sales = json.getInt("sales");
        // Only checks that portrait exists and is a boolean, so parsing fails otherwise; the value
        // itself is not kept.
        json.getBoolean("portrait");
        // RewardedVideoImpl multiplies this by 1000 and adds the current time, so it is read as
        // seconds of validity after caching.
        ad.timeout = json.getLong("timeout");


        JSONObject $video = json.getJSONObject("video");
        Video video = new Video();
        video.url = $video.getString("url");
        video.width = $video.getInt("width");
        video.height = $video.getInt("height");
        video.duration = $video.getLong("duration");
        video.minDuration = $video.getLong("minDuration");
        ad.video = video;

        JSONObject $landingPage = json.getJSONObject("landingPage");
        LandingPage page = new LandingPage();
        page.html = $landingPage.getString("html");
        page.bannerHtml = $landingPage.getString("bannerHtml");
        page.imageUrl = $landingPage.getString("imageUrl");
        page.iconUrl = $landingPage.getString("iconUrl");
        ad.landingPage = page;

        JSONObject $conversion = json.getJSONObject("conversion");
        Conversion conversion = new Conversion();
        conversion.apk = $conversion.getString("apk");
        conversion.name = $conversion.getString("name");
        conversion.bundle = $conversion.getString("bundle");
        conversion.taptapScheme = $conversion.getString("taptapScheme");
        conversion.taptapUrl = $conversion.getString("taptapUrl");
        conversion.projectId = $conversion.getString("projectId");
        // Only the first two entries of actions are kept. An array with fewer than two throws
        // JSONException, and extra entries are ignored.
        conversion.actions = new int[2];
        JSONArray $actions = $conversion.getJSONArray("actions");
        conversion.actions[0] = $actions.getInt(0);
        conversion.actions[1] = $actions.getInt(1);
        ad.conversion = conversion;

        return ad;
    }

    public static class Video {
        public String url;
        public int width;
        public int height;
        public long duration;
        public long minDuration;
    }

    public static class LandingPage {
        public String html;
        public String bannerHtml;
        public String imageUrl;
        public String iconUrl;
    }

    public static class Conversion {
        public String apk;
        public String name;
        public String bundle;
        public String coverUrl;
        public String taptapScheme;
        public String taptapUrl;
        public String projectId;
        public int[] actions;
    }
}
