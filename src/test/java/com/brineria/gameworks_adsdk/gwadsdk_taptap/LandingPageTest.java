package com.brineria.gameworks_adsdk.gwadsdk_taptap;

import static com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport.idle;
import static com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.webkit.WebView;

import app.core.MonetizeUtils;
import app.core.PermissionActivity;
import app.rewarded.RewardedVideoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Links the landing page opens, and the storage permission that a download needs. */
@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
    /**
     * The install link; the tests show that its result depends on which packages are installed and
     * on the ad's conversion.actions.
     */
    private static final String INSTALL = "evsanor://monetize/install";
    private TestSupport t;
    /**
     * The dialog that setUp shows; the tests read its web view and ad data and change them.
     */
    private RewardedVideoDialog dialog;

    @Before
    public void setUp() throws Exception {
        t = TestSupport.start();
        t.load();
        dialog = t.show();
    }

    @After
    public void tearDown() {
        t.stop();
    }

    /** The page opens the link in a new window, as a tap on it does. */
    private void open(String url) {
        // WebViewTransport is an inner class of WebView, so it is created from the dialog's own
        // web view.
        WebView.WebViewTransport transport = dialog.webView.new WebViewTransport();
        // onCreateWindow expects the transport in message.obj and a message with a target handler;
        // the client puts its new WebView into the transport.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        shadowOf(dialog.webView).getWebChromeClient().onCreateWindow(dialog.webView, false, true, message);
        WebView window = transport.getWebView();
        // The new window's client decides the URL, as it would for a page loaded into that window.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url);
    }

    /**
     * Each call removes the intent it returns, so successive calls see successive starts; it gives
     * null when nothing was started.
     */
    private Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Registers the package together with a "<package>.Main" activity that has a MAIN/LAUNCHER
     * filter, so a launcher query for the package finds an activity.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        PackageManager manager = t.activity.getPackageManager();
        shadowOf(manager).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(manager).addActivityIfNotPresent(main);
        shadowOf(manager).addIntentFilterForActivity(main, filter);
    }

    private DownloadManager downloads() {
        return (DownloadManager) t.activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void installLaunchesTheInstalledAppAndTracksTheClick() throws Exception {
        install("com.example.samplegame");
        open(INSTALL);
        assertEquals("com.example.samplegame", nextActivity().getComponent().getPackageName());
        // Waits until exactly one logged request carries a click event; a second one would hold
        // the condition false until the 20-second timeout.
        waitFor(() -> t.requests("\"event\":\"click\"") == 1);
    }

    @Test
    public void installDownloadsByTheAdsActions() {
        // With storage granted beforehand, the link downloads at once and does not go through
        // PermissionActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(INSTALL);
        long task = DownloadTest.storedTask(t.activity, MonetizeUtils.stripQuery(dialog.adInfo.conversion.apk));
        assertEquals(Uri.parse(dialog.adInfo.conversion.apk), shadowOf(shadowOf(downloads()).getRequest(task)).getUri());

        // When com.taptap is installed, the same link opens the ad's taptap scheme and does not
        // download.
        install("com.taptap");
        open(INSTALL);
        assertEquals(Uri.parse(dialog.adInfo.conversion.taptapScheme), nextActivity().getData());

        // Changing the ad's action list, with com.taptap still installed, turns the same link into
        // a market details link.
        dialog.adInfo.conversion.actions[1] = 2;
        open(INSTALL);
        assertEquals("market://details?id=com.example.samplegame", nextActivity().getDataString());
    }

    @Test
    public void otherLinksOpenWithActionView() {
        open("https://example.org/game");
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/game", intent.getDataString());
    }

    private PermissionActivity askForStorage() {
        open(INSTALL);
        Intent request = nextActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        // setup() takes the activity through create, start and resume, where it asks for the
        // permission.
        return Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
    }

    @Test
    public void grantedStorageLetsTheDownloadGoOn() {
        PermissionActivity activity = askForStorage();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(asked[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is made in the shadow before the callback, so any permission check the
        // callback runs sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedStorageOffersTheSettings() {
        PermissionActivity activity = askForStorage();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial the activity shows a dialog, and its positive_tv button leads to the
        // app's details settings.
        ShadowDialog.getLatestDialog().findViewById(MonetizeUtils.getIdResId(t.activity, "positive_tv")).performClick();
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + t.activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void aGrantWithoutStorageIsError48() {
        // Registers the recorder on the library's video object as well, so its error codes reach
        // events.list.
        t.video().setRewardedVideoListener(t.events);
        dialog.onPermissionsGranted(Collections.<String>emptyList());
        dialog.onPermissionsResult(Collections.singletonList(Manifest.permission.CAMERA), Collections.<String>emptyList());
        // Runs the posted callbacks before the last two events are read.
        idle();
        assertEquals(Collections.nCopies(2, "error 48"), t.events.list.subList(t.events.list.size() - 2, t.events.list.size()));
        assertNull(nextActivity());
    }
}
