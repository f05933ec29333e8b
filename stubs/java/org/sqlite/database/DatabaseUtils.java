package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the SQLite Android bindings' DatabaseUtils (sqlite.org's org.sqlite.database, which
 * no registry serves): counts rows the way android.database.DatabaseUtils does.
 */
public class DatabaseUtils {

    public static long queryNumEntries(SQLiteDatabase db, String table) {
        android.database.Cursor cursor = db.query(table, new String[]{"count(*)"}, null, null, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
