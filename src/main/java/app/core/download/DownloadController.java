/*
 * Starts downloads through the system download manager and falls back to an internal download
 * service when that fails. init must run first, because it stores the context both paths check and
 * registers receivers for system completion and for the internal download's broadcasts and
 * notification actions.
 */
package app.core.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;

import app.core.MonetizeUtils;
import app.core.download.service.DownloadStarter;
import app.download.receiver.DownloadInfoReceiver;
import app.download.system.SystemDownloader;
import app.download.system.receiver.SystemDownloadCompleteReceiver;
import app.log.ErrorReporter;

import java.io.File;

@SuppressLint({"StaticFieldLeak"})
public enum DownloadController {
    INSTANCE;

    // Set only by init and volatile, so a context stored on one thread is seen by downloads
    // started on another.
    public volatile Context appCxt;

    DownloadController() {
    }

    // Falls back to the internal download service when the system download manager fails
    public void download(String title, String name, String url) {
        try {
            this.downloadSystem(title, name, url);
        } catch (Exception systemError) {
            // These checks sit outside the inner try, so anything they throw leaves download
            // uncaught instead of being logged.
            MonetizeUtils.requireNonNull(this.appCxt, "Context must benn set first.");
            MonetizeUtils.requireNonNull(title, "Title must be not null.");
            MonetizeUtils.requireNonNull(name, "Name must be not null.");
            MonetizeUtils.requireNonNull(url, "Url must be not null.");

            try {
                // The fallback targets the public Download directory, so a name "app.apk" becomes
                // a path ending in "Download/app.apk", and it passes that full path where the
                // system path takes a bare name.
                File downloadDir = Environment.getExternalStoragePublicDirectory("Download");
                File target = new File(downloadDir, name);
                DownloadStarter.INSTANCE.enqueueType2(this.appCxt, title, target.getPath(), url);
            } catch (Exception internalError) {
                ErrorReporter.logException(internalError, ErrorReporter.newMessage("Unable invoke internal download"));
            }
        }
    }

    public synchronized void init(Context context) {
        MonetizeUtils.requireNonNull(context, "Context must benn set first.");
        // The application context outlives any Activity, so the enum singleton can hold it.
        this.appCxt = context.getApplicationContext();
        // 注册下载完成通知系统的广播
        this.appCxt.registerReceiver(new SystemDownloadCompleteReceiver(), new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
        // 注册下载广播及通知点击操作的广播
        DownloadInfoReceiver receiver = new DownloadInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("taptap.ad.download.broadcast");
        filter.addAction("taptap.ad.download.notification.click.pause");
        filter.addAction("taptap.ad.download.notification.click.resume");
        filter.addAction("taptap.ad.download.notification.click.cancel");
        // Each init call registers new receiver instances, so a second call leaves two of each
        // registered.
        this.appCxt.registerReceiver(receiver, filter);
    }

    public void downloadSystem(String title, String name, String url) {
        MonetizeUtils.requireNonNull(appCxt, "Context must benn set first.");
        MonetizeUtils.requireNonNull(title, "Title must be not null.");
        MonetizeUtils.requireNonNull(name, "Name must be not null.");
        MonetizeUtils.requireNonNull(url, "Url must be not null.");

        try {
            SystemDownloader downloader = new SystemDownloader(appCxt, title, name, url);
            downloader.start();
        } catch (Exception e) {
            ErrorReporter.logException(e, ErrorReporter.newMessage("Unable invoke system download "));
            // The exception is rethrown after logging so that download can switch to the internal
            // service.
            throw e;
        }
    }

}
