package com.lorvivel.internal;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvivel.android.database.provider.LorvivelContentProvider;
import com.lorvivel.android.database.provider.ProviderQuery;
import com.lorvivel.android.utils.Logger;

import java.util.Arrays;

import org.sqlite.database.DatabaseUtils;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper {

    private static final String KEY_GROUP_BY = "KEY_GROUP_BY";
    private static final String KEY_HAVING = "KEY_HAVING";
    private static final String KEY_LIMIT = "KEY_LIMIT";


    /**
     * Returns the new row id, taken from the last path segment of the URI the resolver returns,
     * e.g. a returned .../events/42 gives 42. Returns 0 for an empty table name, null values, a
     * null URI or a caught IllegalArgumentException.
     */
    public static long insert(Context context, String tableName, ContentValues contentValues) {

        if (TextUtils.isEmpty(tableName)) {
            return 0;
        }
        if (contentValues == null) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                    "insert", "ContentValues passed as an argument is NULL, tableName:" + tableName);
            return 0;
        }
        Uri contentUri = buildTableUri(context, tableName, null, null, null);
        long id = 0;
        try {
            Uri insertedRow = context.getContentResolver().insert(contentUri, contentValues);
            if (insertedRow == null) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                        "insert", "resolver returned a Null Uri, Table name:" + tableName
                                + " contentValues:" + contentValues.toString());

            } else {
                String selection = insertedRow.getLastPathSegment();
                if (selection != null) {
                    id = Long.parseLong(selection);
                }
            }
        } catch (IllegalArgumentException exception) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE,
                    "DBProviderHelper", "insert", exception);
        }
        return id;
    }

    public static ProviderQuery parseQueryUri(Uri queryUri) {
        // The table name is the last path segment, which matches buildTableUri appending tableName
        // as the only path segment.
        String table_name = queryUri.getLastPathSegment();
        String groupBy = queryUri.getQueryParameter(KEY_GROUP_BY);
        String having = queryUri.getQueryParameter(KEY_HAVING);
        String limit = queryUri.getQueryParameter(KEY_LIMIT);

        ProviderQuery.Builder builder = new ProviderQuery.Builder(table_name);
        builder.groupBy = groupBy;

        // limit is kept only when it parses to a positive int. "0", "-5" or "abc" leave the
        // builder's limit unset, and "007" becomes "7".
        if (!TextUtils.isEmpty(limit)) {
            try {
                final int i = Integer.parseInt(limit);
                if (i > 0) {
                    builder.limit = String.valueOf(i);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        builder.having = having;

        return new ProviderQuery(builder);
    }

    /**
     * Returns the resolver's count of deleted rows, or 0 when an IllegalArgumentException is
     * caught. A result of -1 is logged with the where clause and arguments and still returned.
     */
    public static int delete(Context context, String tableName, String where, String[] whereArgs) {
        int numOfRecords = 0;

        Uri contentUri = buildTableUri(context, tableName, null, null, null);
        try {
            numOfRecords = context.getContentResolver().delete(contentUri, where, whereArgs);
            if (numOfRecords == -1) {
                String whereArgumentsString = (whereArgs != null) ? Arrays.toString(whereArgs) : "none";
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                        "delete", "deletion error, Table name:" + tableName + " where:" + where + "whereArgs: " + whereArgumentsString);
            }
        } catch (IllegalArgumentException exception) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE,
                    "DBProviderHelper", "delete", exception);
        }
        return numOfRecords;
    }

    public static Uri buildTableUri(Context context, String tableName, String groupBy, String having,
                             String limit) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content")
                .authority(LorvivelContentProvider.getAuthority(context))
                .appendPath(tableName);

        if (!TextUtils.isEmpty(groupBy)) {
            builder.appendQueryParameter(KEY_GROUP_BY, groupBy);
        }
        if (!TextUtils.isEmpty(having)) {
            builder.appendQueryParameter(KEY_HAVING, having);
        }
        if (!TextUtils.isEmpty(limit)) {
            builder.appendQueryParameter(KEY_LIMIT, limit);
        }

        return builder.build();
    }

    public static Uri buildAuthorityUri(Context context) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content")
                .authority(LorvivelContentProvider.getAuthority(context));

        return builder.build();
    }

    public static long countRows(Context context, String tableName) {
        // Returns 0 when no client can be acquired, when the provider is not a
        // LorvivelContentProvider in this process (getLocalContentProvider is null for a remote
        // one), or when its database helper is null.
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(buildAuthorityUri(context));
        if (client == null) {
            return 0;
        }
        SQLiteOpenHelper databaseHelper;
        SQLiteDatabase database;
        try {
            if (client.getLocalContentProvider() instanceof LorvivelContentProvider
                    && (databaseHelper = ((LorvivelContentProvider) client.getLocalContentProvider()).database) != null) {
                database = databaseHelper.getWritableDatabase();
            } else {
                database = null;
            }
            return (database != null) ? DatabaseUtils.queryNumEntries(database, tableName) : 0;
        } finally {
            client.release();
        }
    }
}
