/*
 * Keeps one DownloadManager task id per url in system_download_manager_task, using a writable
 * database opened in the constructor. SystemDownloader also queries the public database field
 * directly.
 */
package app.download.system.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SystemDownloadTaskStore {

    public SQLiteDatabase database;

    public SystemDownloadTaskStore(Context context) {
        SystemDownloadDbHelper dbHelper = new SystemDownloadDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * 保存下载 taskId
     * @param downloadUrl 下载 url
     * @param taskId 下载 id
     */
    public synchronized void saveTask(String downloadUrl, long taskId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadUrl", downloadUrl);
        contentValues.put("id", taskId);

        // This upserts by url: an existing row gets the new id, so only the latest download for a
        // url is kept. Because the method is synchronized, concurrent saves on this instance
        // cannot insert two rows for one url.
        Cursor cursor = database.query("system_download_manager_task",
                null,
                " downloadUrl = ? ",
                new String[]{downloadUrl},
                null,
                null,
                null);

        boolean isExist = cursor.moveToNext();
        cursor.close();
        if (isExist) {
            database.update("system_download_manager_task", contentValues, "downloadUrl = ? ", new String[] {downloadUrl});
        } else {
            database.insert("system_download_manager_task", null, contentValues);
        }
    }
}
