package app.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lends a downloaded APK to the package installer: the content uri that createInstallIntent grants
 * read access to, from API 24 on, where a file uri may not leave the app.
 */
public class ApkFileProvider extends ContentProvider {
    /** As the manifest declares it. */
    public static final String AUTHORITY = "com.brineria.gameworks_adsdk.gwadsdk_taptap.evsanor.apkprovider";

    /**
     * The file's absolute path becomes the uri path unchanged, and openFile turns it back into the
     * file.
     */
    public static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; true tells the system the provider has loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri is reported as an APK, the same type createInstallIntent sets.
        return "application/vnd.android.package-archive";
    }

    /**
     * Only openFile serves content: rows cannot be queried, inserted, deleted or updated.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
