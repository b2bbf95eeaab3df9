/*
 * Opens the SQLite database "TapTapAD.sys.download.db" at schema version 3. Its
 * system_download_manager_task table maps download urls to DownloadManager ids.
 */
package app.download.system.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SystemDownloadDbHelper extends SQLiteOpenHelper {

    public SystemDownloadDbHelper(Context context) {
        super(context, "TapTapAD.sys.download.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists system_download_manager_task(" +
                "downloadUrl varchar(5000)," +
                "id integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops and recreates the table. Recorded ids are lost, so downloads
        // enqueued before the upgrade are no longer matched when they complete.
        String dropSql = "drop table if exists system_download_manager_task";
        db.execSQL(dropSql);
        String sql = "create table if not exists system_download_manager_task(" +
                "downloadUrl varchar(5000)," +
                "id integer)";
        db.execSQL(sql);
    }
}
