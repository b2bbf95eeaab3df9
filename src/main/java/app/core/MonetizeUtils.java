/*
 * Static helpers for the ad SDK. They build request URLs from a base set by a system property,
 * send JSON with a blocking POST that retries and that event tracking runs on a worker pool, look
 * up the advertising id, and cache downloads in files named by url. Android chores round them out:
 * resources by name, a two-button alert, permission requests through PermissionActivity, and the
 * uri work behind installing a downloaded APK. getCachedPath reads Monetize.appContext, so
 * Monetize.init must come first; the network and id calls block and belong off the main thread.
 */
package app.core;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.core.event.DialogEventListener;
import app.dialog.DialogCallback;
import app.dialog.NegativeClickListener;
import app.dialog.PositiveClickListener;
import app.exception.ApiException;
import app.ids.AdIdFetcher;
import app.ids.AdIdInfo;
import app.ids.AdIdResolver;

import com.evsanor.monetize.Monetize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class MonetizeUtils {
    /** The system property that sets the ad server's base URL. */
    public static final String API_BASE_PROPERTY = "monetize.api.base";
    /**
     * Used when the property is unset; like any override it must end in a slash, since callers
     * append paths such as v2/sales/track.
     */
    public static final String DEFAULT_API_BASE = "https://ads-api.example/api/";

    public interface ApiCallback<T> {
        void onSuccess(T data);

        void onError(ApiException ex);
    }

    /** The ad server's base URL, ending in a slash; every request builds on it. */
    public static String getApiBase() {
        return System.getProperty(API_BASE_PROPERTY, DEFAULT_API_BASE);
    }

    /**
     * Blocks: the advertising id from the system's service where there is one, joined with the
     * Android id and the stored id by AdIdResolver.
     */
    public static AdIdInfo getAdvertisingId(Context context) {
        // Stays null when the service is absent or fails, and null is then what goes to the
        // resolver.
        String advertisingId = null;
        try {
            // Blocks on a service binding, which is why this method must stay off the main thread.
            advertisingId = new AdIdFetcher(context).fetch();
        } catch (Exception e) {
            EvsaNorLog.info("Advertising id unavailable: " + e.getMessage());
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new AdIdInfo(AdIdResolver.resolve(context, advertisingId, androidId), false);
    }

    /** The device and app facts sent with every ad request. */
    public static JSONObject buildCommonParams(Context context, String deviceId) {
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", deviceId);
            params.put("packageName", context.getPackageName());
            // Throws for an unknown package; the catch below then returns params holding only the
            // keys put so far, here deviceId and packageName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("appVersion", info.versionName);
            params.put("os", "android");
            params.put("osVersion", Build.VERSION.RELEASE);
            params.put("brand", Build.BRAND);
            params.put("model", Build.MODEL);
            params.put("language", Locale.getDefault().toString());
        } catch (Exception e) {
            EvsaNorLog.error("Build common parameters failed " + e.getMessage());
        }
        return params;
    }

    /** Posts the JSON body and returns the answer's text; a failed attempt is tried again, three in all. */
    public static String postWithRetry(String url, String body) throws IOException {
        // The loop ends only by returning a body or by rethrowing on the third failure, with no
        // pause between tries: 503, 503, 200 returns the third body, while three failures throw
        // the third one's exception.
        for (int attempt = 1; ; attempt++) {
            // A fresh connection for each attempt, disconnected in finally whether it worked or
            // not.
            HttpURLConnection conn = openConnection(url);
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
                int code = conn.getResponseCode();
                // Any status outside 200 to 299 becomes an IOException so it is retried like a
                // network error.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                // The body is read in full before finally disconnects.
                return StreamUtils.readStream(conn.getInputStream());
            } catch (IOException e) {
                if (attempt >= 3) {
                    throw e;
                }
                EvsaNorLog.info("Post to " + url + " failed, trying again: " + e.getMessage());
            } finally {
                conn.disconnect();
            }
        }
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    /** Downloads the url into the ad cache unless it is there already; false when that fails. */
    public static boolean cacheUrl(String url) {
        // The name depends only on the url, so a file finished by an earlier call is reused as it
        // stands.
        File target = new File(getCachedPath(url));
        if (target.exists()) {
            return true;
        }
        // Bytes go to a .part file and are renamed into place only when complete, so target never
        // exists half written.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = openConnection(url);
            if (conn.getResponseCode() / 100 != 2) {
                EvsaNorLog.error("Cache " + url + " failed: HTTP " + conn.getResponseCode());
                return false;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            // Cleared after a clean close so finally does not close it again.
            out = null;
            return part.renameTo(target);
        } catch (IOException e) {
            EvsaNorLog.error("Cache " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
            // After a successful rename the .part file is gone and this does nothing; after any
            // failure it removes the partial bytes.
            part.delete();
        }
    }

    /** Where cacheUrl keeps the url's file. */
    public static String getCachedPath(String url) {
        // Reads Monetize.appContext, so a call before Monetize.init throws NullPointerException;
        // mkdirs on every call recreates the folder if the cache was cleared.
        File dir = new File(Monetize.appContext.getCacheDir(), "evsanor_monetize");
        dir.mkdirs();
        // A name-based UUID of the url's bytes: the same url always maps to the same file, and any
        // difference, even in the query, gives another.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(dir, name).getAbsolutePath();
    }

    public static void trackRewardView(Context context, String appId, String deviceId, int sales) {
        track("view", appId, deviceId, sales);
    }

    public static void trackRewardClick(Context context, String appId, String deviceId, int sales) {
        track("click", appId, deviceId, sales);
    }

    public static void trackRewardClose(Context context, String appId, String deviceId, int sales) {
        track("close", appId, deviceId, sales);
    }

    /**
     * The body is built on the caller's thread and posted on the worker pool, so the caller never
     * waits; failures, after postWithRetry's three tries, are only logged.
     */
    private static void track(final String event, String appId, String deviceId, int sales) {
        final JSONObject body = new JSONObject();
        try {
            body.put("event", event).put("appId", appId).put("deviceId", deviceId).put("sales", sales);
        } catch (JSONException e) {
            EvsaNorLog.error("Build track parameters failed " + e.getMessage());
        }
        AsyncExecutors.getWorkerPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    postWithRetry(getApiBase() + "v2/sales/track", body.toString());
                } catch (IOException e) {
                    EvsaNorLog.error("Track " + event + " failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * getIdentifier returns 0 when the app's package has no such id.
     */
    public static int getIdResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getStringResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * getPackageInfo throws for an unknown package instead of returning null, so the catch is what
     * yields false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** A two-button notice; a click dismisses it, then tells the callback which button it was. */
    public static void showAlertDialog(Context context, String title, String message, String positive,
                                       String negative, DialogCallback callback) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Found by name in the host app's package, so the app must ship this layout with the four
        // text views used below.
        int layoutId = context.getResources().getIdentifier("evsanor_monetize_alert_dialog", "layout", context.getPackageName());
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(getIdResId(context, "title_tv"))).setText(title);
        ((TextView) view.findViewById(getIdResId(context, "content_tv"))).setText(message);
        TextView positiveView = view.findViewById(getIdResId(context, "positive_tv"));
        TextView negativeView = view.findViewById(getIdResId(context, "negative_tv"));
        positiveView.setText(positive);
        negativeView.setText(negative);
        positiveView.setOnClickListener(new PositiveClickListener(dialog, callback));
        negativeView.setOnClickListener(new NegativeClickListener(dialog, callback));
        // Back and outside taps cannot close it; only the two buttons can.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            // Removes the window's default background so only the layout's own shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    /**
     * An empty array gives true; the first permission not granted ends the check.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks the user through PermissionActivity; the listener hears the answer. */
    public static void requestPermissions(Context context, DialogEventListener listener, String... permissions) {
        // A static slot the activity reads; a second request made before the first is answered
        // replaces it.
        PermissionActivity.listener = listener;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions);
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do with it
        }
    }

    /**
     * Example: a/b.apk?t=1 gives a/b.apk; a url with no question mark comes back unchanged.
     */
    public static String stripQuery(String url) {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /** The file behind a file uri, a finished download's uri or a media uri; null when none is known. */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor;
        String column;
        // A DownloadManager uri ends in the download's id, and its COLUMN_LOCAL_URI holds another
        // uri, not a path, which the recursion below resolves.
        if ("downloads".equals(uri.getAuthority())) {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            cursor = manager.query(new DownloadManager.Query().setFilterById(ContentUris.parseId(uri)));
            column = DownloadManager.COLUMN_LOCAL_URI;
        } else {
            // Other content uris are asked for the _data column, which holds a file path directly.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            column = "_data";
        }
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
            // Only the downloads branch recurses; a _data value is already a path.
            return column.equals("_data") ? value : getRealPath(context, Uri.parse(value));
        } finally {
            // Closes the cursor on every way out, the early null return included.
            cursor.close();
        }
    }

    /** An intent that opens the package installer on the APK at the path. */
    public static Intent createInstallIntent(Context context, String path) {
        File file = new File(path);
        // From API 24 a file uri passed to another app throws, so the APK goes out as a content
        // uri from ApkFileProvider.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? ApkFileProvider.uriFor(file) : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The grant lets the installer read the content uri; NEW_TASK lets the intent start from a
        // service or other non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
