/*
 * Installs an APK when the platform DownloadManager reports a finished download that this app
 * enqueued. The id from the completion broadcast is looked up in system_download_manager_task,
 * where SystemDownloader records it; ids not found there are ignored. For a match, the file's Uri
 * is resolved to a path and an install intent is started. Errors are reported and swallowed.
 */
package app.download.system.receiver;

import app.core.MonetizeUtils;
import app.download.system.store.SystemDownloadDbHelper;
import app.log.ErrorReporter;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SystemDownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // The id is -1 when the extra is missing. It is then queried like any other id.
                long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                SystemDownloadDbHelper dbHelper = new SystemDownloadDbHelper(context);
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // The id column has integer affinity, so SQLite converts the string argument, for
                // example "42", to the number 42 before comparing.
                Cursor cursor = database.query("system_download_manager_task",
                        null,
                        " id = ? ",
                        new String[]{String.valueOf(downloadApkId)},
                        null,
                        null,
                        null);

                boolean targetDownload = cursor.moveToNext();
                cursor.close();
                // The database is closed before the install activity starts; only the match result
                // is needed.
                dbHelper.close();
                if (!targetDownload) {
                    return;
                }

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager == null) {
                    return;
                }
                // DownloadManager returns null here for a download that did not complete
                // successfully.
                Uri uri = downloadManager.getUriForDownloadedFile(downloadApkId);
                context.startActivity(MonetizeUtils.createInstallIntent(context, MonetizeUtils.getRealPath(context, uri)));
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, ErrorReporter.newMessage("Install apk error "));
        }
    }
}
