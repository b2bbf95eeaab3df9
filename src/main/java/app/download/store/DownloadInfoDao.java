/*
 * Reads and writes DownloadInfo records in the download_info table through a writable database
 * opened once in the constructor. save upserts by id: it calls exists, then updates or inserts.
 * findById maps a row back to a DownloadInfo, and delete removes rows by id.
 */
package app.download.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.monetize.common.apkdownload.internal.DownloadInfo;

public class DownloadInfoDao {
    public SQLiteDatabase database;

    public DownloadInfoDao(Context context) {
        DownloadDbHelper dbHelper = new DownloadDbHelper(context);
        // getWritableDatabase may create or upgrade the database here, on the calling thread. Only
        // the database is kept, not the helper.
        database = dbHelper.getWritableDatabase();
    }

    public synchronized void save(DownloadInfo downloadInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", downloadInfo.getTitle());
        contentValues.put("id", downloadInfo.getId());
        contentValues.put("downloadUrl", downloadInfo.getUrl());
        contentValues.put("filePath", downloadInfo.getPath());
        contentValues.put("size", downloadInfo.getSize());
        contentValues.put("downloadedSize", downloadInfo.getDownloadedSize());
        contentValues.put("downloadState", downloadInfo.getState());
        // Because save is synchronized, this check-then-insert runs atomically against other save
        // calls on this instance, so two saves cannot both insert a row for one id.
        if (exists(downloadInfo.getId())) {
            database.update("download_info", contentValues, "id = ? ", new String[] {downloadInfo.getId()});
        } else {
            database.insert("download_info", null, contentValues);
        }
    }

    public void delete(String id) {
        // The extra query only guards the delete. A missing id leaves the table unchanged either
        // way.
        if (exists(id)) {
            database.delete("download_info", "id = ?", new String[] {id});
        }
    }

    public DownloadInfo findById(String id) {
        String whereClause = " id = ? ";
        String whereArgs[] = {id};
        Cursor cursor = database.query("download_info", null, whereClause, whereArgs, null, null, null);

        DownloadInfo downloadInfo = null;
        // With several rows for one id, each pass replaces the object, so the last row is
        // returned. With no matching row, the result is null.
        while (cursor.moveToNext()) {
            downloadInfo = new DownloadInfo();
            downloadInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            downloadInfo.setId(cursor.getString(cursor.getColumnIndex("id")));
            downloadInfo.setUrl(cursor.getString(cursor.getColumnIndex("downloadUrl")));
            downloadInfo.setPath(cursor.getString(cursor.getColumnIndex("filePath")));
            downloadInfo.setSize(cursor.getLong(cursor.getColumnIndex("size")));
            downloadInfo.setDownloadedSize(cursor.getLong(cursor.getColumnIndex("downloadedSize")));
            downloadInfo.setState(cursor.getInt(cursor.getColumnIndex("downloadState")));

        }
        cursor.close();
        return downloadInfo;
    }

    public final boolean exists(String id) {
        String whereClause = " id = ? ";
        String whereArgs[] = {id};
        Cursor cursor = database.query("download_info", null, whereClause, whereArgs, null, null, null);
        // Only whether a first row exists matters; the columns are never read.
        boolean isExist = cursor.moveToNext();
        cursor.close();
        return isExist;
    }
}
