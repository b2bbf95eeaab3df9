/*
 * Packs a DownloadRequest into an Intent extra and starts DownloadService with it. The three
 * enqueue methods differ only in the last int they pass to DownloadRequest.
 */
package app.core.download.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evsanor.monetize.common.apkdownload.internal.DownloadRequest;
import com.evsanor.monetize.common.apkdownload.internal.service.DownloadService;

public enum DownloadStarter {
    INSTANCE;

    DownloadStarter() {
    }

    public final synchronized void startDownloadService(final Context context, final DownloadRequest request) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("download_service_intent_extra", request);
        // From Android O on, a background start must use startForegroundService, and the started
        // service must then call startForeground within a short time or the system reports an
        // error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void enqueue(Context context, String title, String name, String url) {
        startDownloadService(context, new DownloadRequest(title, name, url, 4));
    }

    public void enqueueType3(Context context, String title, String name, String url) {
        startDownloadService(context, new DownloadRequest(title, name, url, 3));
    }

    public void enqueueType2(Context context, String title, String name, String url) {
        startDownloadService(context, new DownloadRequest(title, name, url, 2));
    }
}
