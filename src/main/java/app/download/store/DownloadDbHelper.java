/*
 * Opens the SQLite database "TapTapAD.download.db" at schema version 3. It holds one download_info
 * table with the title, id, url, file path, total size, downloaded size and state of each
 * download.
 */
package app.download.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {

    public DownloadDbHelper(Context context) {
        super(context, "TapTapAD.download.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column has no unique constraint. One row per id holds only because
        // DownloadInfoDao.save checks for a row before it inserts.
        String sql = "create table if not exists download_info(" +
                "title varchar(1000)," +
                "id varchar(500)," +
                "downloadUrl varchar(5000)," +
                "filePath varchar(100)," +
                "size integer," +
                "downloadedSize integer," +
                "downloadState integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so every stored download record is
        // lost on upgrade. Keep this SQL identical to onCreate.
        String dropSql = "drop table if exists download_info";
        db.execSQL(dropSql);
        String sql = "create table if not exists download_info(" +
                "title varchar(1000)," +
                "id varchar(500)," +
                "downloadUrl varchar(5000)," +
                "filePath varchar(100)," +
                "size integer," +
                "downloadedSize integer," +
                "downloadState integer)";
        db.execSQL(sql);
    }
}
