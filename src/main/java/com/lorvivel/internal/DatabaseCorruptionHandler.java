package com.lorvivel.internal;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.utils.Logger;

/**
 * Error handler of the SDK database (LorvivelDatabaseHelper): logs the corruption, then lets the
 * platform's default handler delete the corrupt file so that the next open creates a fresh one.
 */
public class DatabaseCorruptionHandler implements DatabaseErrorHandler {

    public final Context context;
    private final DefaultDatabaseErrorHandler defaultHandler = new DefaultDatabaseErrorHandler();

    public DatabaseCorruptionHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.STORAGE, "DatabaseCorruptionHandler",
                "onCorruption()", "database is corrupt, deleting " + dbObj.getPath());
        defaultHandler.onCorruption(dbObj);
    }
}
