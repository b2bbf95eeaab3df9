/*
 * Downloads an APK with the platform DownloadManager and reuses an earlier download when it can.
 * start looks up the last DownloadManager id stored for the url. If that download succeeded and
 * its file is still on disk, start opens the installer and skips the download. Otherwise it
 * enqueues a new request into the public Downloads folder and records the new id against the url.
 * SystemDownloadCompleteReceiver later matches that id to trigger installation.
 */
package app.download.system;

import app.core.MonetizeUtils;
import app.core.download.DownloadTask;
import app.download.system.store.SystemDownloadTaskStore;
import app.log.ErrorReporter;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class SystemDownloader implements DownloadTask {

    public Context context;
    public String title;
    public String fileName;
    public String url;
    public SystemDownloadTaskStore taskStore;
    /**
     * Shared by all instances and created lazily from the application context on the first
     * enqueue.
     */
    public volatile static DownloadManager downloadManager;
    public SystemDownloader(Context context, String title, String fileName, String url) {
        this.context = context;
        this.title = title;
        this.fileName = fileName;
        this.url = url;
        taskStore = new SystemDownloadTaskStore(context);
    }

    public void start() {
        // look up a task already enqueued for this url
        String strippedUrl = MonetizeUtils.stripQuery(url);
        Cursor taskCursor = taskStore.database.query("system_download_manager_task",
                null,
                " downloadUrl = ? ",
                new String[]{strippedUrl},
                null,
                null,
                null);
        long downloadId = -1;
        // If several rows match, the last id wins. If none match, the id stays -1 and the reuse
        // check is skipped.
        while (taskCursor.moveToNext()) {
            downloadId = taskCursor.getLong(taskCursor.getColumnIndex("id"));
        }
        taskCursor.close();
        if (downloadId > 0) {
            try {
                DownloadManager dMgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor statusCursor = dMgr.query(query);
                statusCursor.moveToFirst();
                // The moveToFirst result is not checked; getCount guards the case where
                // DownloadManager no longer has a record for this id.
                if (statusCursor.getCount() > 0) {
                    int status = statusCursor.getInt(statusCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Uri uri = dMgr.getUriForDownloadedFile(downloadId);
                        if (uri != null) {
                            String path = MonetizeUtils.getRealPath(context, uri);
                            File file = new File(path);
                            // Only a successful download whose file still exists returns early.
                            // Any other status, a null Uri, a missing file or an exception falls
                            // through to a fresh enqueue.
                            if (file.exists()) {
                                // Closed here because the return skips the close after the if
                                // block.
                                statusCursor.close();
                                context.startActivity(MonetizeUtils.createInstallIntent(context, path));
                                return;
                            }
                        }
                    }
                }
                statusCursor.close();
            } catch (Exception e) {
                ErrorReporter.logException(e, ErrorReporter.newMessage("System download error "));
            }
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        // The notification shows while the download runs and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setTitle(title);
        request.setDescription(title + " 正在下载");
        request.setMimeType("application/vnd.android.package-archive");
        if (downloadManager == null) {
                downloadManager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        }
        // enqueue returns the new id. saveTask replaces any older id stored for this url, so the
        // next start checks the newest download.
        long enqueuedId = downloadManager.enqueue(request);
        taskStore.saveTask(MonetizeUtils.stripQuery(url), enqueuedId);
    }
}
