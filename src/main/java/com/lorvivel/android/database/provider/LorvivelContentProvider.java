package com.lorvivel.android.database.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;

import com.lorvivel.android.database.LorvivelDatabaseHelper;
import com.lorvivel.internal.DatabaseHelper;

import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's only door to its database: every table handler, sync and collector reads and writes
 * through content://&lt;authority&gt;/&lt;table&gt; URIs built by DatabaseHelper. The database is
 * opened on the first access or on the "INIT_DB" call (made once the SQLite library is loaded),
 * and closed by "CLOSE_DB" before the file is deleted.
 */
public class LorvivelContentProvider extends ContentProvider {

    public static final String INIT_DB = "INIT_DB";
    public static final String CLOSE_DB = "CLOSE_DB";

    /**
     * Null until the database is first needed, and again after CLOSE_DB. DatabaseHelper.countRows
     * reads it directly.
     */
    public SQLiteOpenHelper database;

    /**
     * Must match android:authorities of the provider in the manifest.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".lorvivel.provider";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized SQLiteOpenHelper getDatabase() {
        if (database == null) {
            database = new LorvivelDatabaseHelper(getContext());
        }
        return database;
    }

    /**
     * Returns null when the query fails (for example an unknown table); callers treat a null
     * cursor as no data.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ProviderQuery query = DatabaseHelper.parseQueryUri(uri);
        try {
            return getDatabase().getWritableDatabase().query(query.table, projection, selection, selectionArgs,
                    query.groupBy, query.having, sortOrder, query.limit);
        } catch (SQLException | org.sqlite.database.SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the table URI with the new row id appended, or null when the row was not inserted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ProviderQuery query = DatabaseHelper.parseQueryUri(uri);
        long id = getDatabase().getWritableDatabase().insert(query.table, null, values);
        if (id == -1) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Returns the number of deleted rows, or -1 when the delete failed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ProviderQuery query = DatabaseHelper.parseQueryUri(uri);
        try {
            return getDatabase().getWritableDatabase().delete(query.table, selection, selectionArgs);
        } catch (SQLException | org.sqlite.database.SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ProviderQuery query = DatabaseHelper.parseQueryUri(uri);
        try {
            return getDatabase().getWritableDatabase().update(query.table, values, selection, selectionArgs);
        } catch (SQLException | org.sqlite.database.SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + uri.getLastPathSegment();
    }

    /**
     * "INIT_DB" opens (creating or upgrading) the database, "CLOSE_DB" closes it; the result
     * bundle holds the outcome under the method name.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (INIT_DB.equals(method)) {
            boolean opened;
            try {
                getDatabase().getWritableDatabase();
                opened = true;
            } catch (SQLException | org.sqlite.database.SQLException e) {
                e.printStackTrace();
                opened = false;
            }
            result.putBoolean(INIT_DB, opened);
            return result;
        }
        if (CLOSE_DB.equals(method)) {
            synchronized (this) {
                if (database != null) {
                    database.close();
                    database = null;
                }
            }
            result.putBoolean(CLOSE_DB, true);
            return result;
        }
        return super.call(method, arg, extras);
    }
}
