/*
 * Reads and writes small credentials by numeric id, using two stores. SecurePreferences always
 * holds the cipher-encrypted value. The "cred" content-provider table holds a copy only for
 * logged-in users. getCredential tries the table first and falls back to getDefaultCredential (the
 * preferences) when that lookup yields nothing. Both directions encode table values only when the
 * database file reads as plain SQLite. AesEncryptionService is used on API 24 and above,
 * PreNPlainEncryptionService below it. Ids 1, 2 and 3 are the only ones with preference keys.
 */
package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lorvivel.android.database.CredTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.SyncAlarmScheduler;

import java.io.File;

public class CredentialStore {

    /**
     * Returns the table value for id, decoded when needed. Any empty result, whether from a failed
     * query, a missing row or a failed decode, becomes the preference value, which is null for an
     * unknown id.
     */
    public String getCredential(Context context, int id) {
        if (CredTableHandler.instance == null) {
            CredTableHandler.instance = new CredTableHandler();
        }
        String credential = null;
        String[] selectionArgs = {String.valueOf(id)};
        String limit = String.valueOf(1);
        Cursor c;
        if (TextUtils.isEmpty("cred")) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
            c = null;
        } else {
            // Limit "1" combined with the "id" sort makes the query return at most the lowest-id
            // row for this cred_id.
            Uri uri = DatabaseHelper.buildTableUri(context, "cred", "id", null, limit);
            try {
                c = context.getContentResolver().query(uri, null, "cred_id=?", selectionArgs, "id");
            } catch (IllegalArgumentException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
                c = null;
            }
        }
        if (c != null) {
            try {
                // The result of moveToFirst is not checked. On a cursor with no rows, getString
                // throws, the catch below logs it, and credential stays null so the default path
                // is taken.
                c.moveToFirst();
                int index = c.getColumnIndex("column_value");
                credential = c.getString(index);

            } catch (Exception e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.CREDENTIALS, "CredentialTableHandler", "getCredential()", e);

            } finally {
                // Runs whether or not reading fails, so the cursor is released on every path.
                c.close();
            }
        }

        if (TextUtils.isEmpty(credential)) {
            credential = getDefaultCredential(context, id);
        } else {
            boolean isEncrypted = true;

            try {
                File file = context.getApplicationContext().getDatabasePath("lorvivel_db.db");
                // If the file check throws, isEncrypted stays true and the stored value is
                // returned undecoded.
                isEncrypted = !SyncAlarmScheduler.isSqliteFile(file.getPath());
            } catch (Exception e) {
            }

            // Values are encrypted separately only when the database file itself is plain SQLite
            if (isEncrypted) {
                return credential;
            }

            // API 24 and above uses AesEncryptionService, older versions PreNPlainEncryptionService.
            // setCredential chooses the same way, so the two must change together.
            String result = (Build.VERSION.SDK_INT >= 24 ? new AesEncryptionService(context) : new PreNPlainEncryptionService(context)).readValue(credential);
            // A value that decodes to empty is treated as absent, for example when the stored text
            // cannot be read by the current service.
            if (TextUtils.isEmpty(result)) {
                result = getDefaultCredential(context, id);
            }

            credential = result;
        }
        return credential;
    }

    /**
     * Reads the preference copy for ids 1 to 3. For any other id the switch matches nothing and
     * null is returned.
     */
    public final String getDefaultCredential(Context context, int id) {
        String result = null;
        switch (id) {
            case 1:
                result = SecurePreferences.getInstance(context).getFirebaseToken();
                break;
            case 2:
                result = SecurePreferences.getInstance(context).getAppUid();
                break;
            case 3:
                SecurePreferences prefs = SecurePreferences.getInstance(context);
                // Unlike ids 1 and 2, which use SecurePreferences getters, id 3 decrypts the raw
                // "KEY_APP_SECRET" string here. The cipher receives null if the key is absent.
                result = prefs.cipher.decrypt(prefs.prefs.getString("KEY_APP_SECRET", null));
                break;
        }
        return result;
    }

    /**
     * An empty credential is ignored completely. Otherwise ids 1 to 3 always update preferences,
     * and any other id only reaches the table step.
     */
    public void setCredential(Context context, String credential, int id) {
        if (!TextUtils.isEmpty(credential)) {
            switch (id) {
                case 1: {
                    SecurePreferences prefs = SecurePreferences.getInstance(context);
                    String encrypted = prefs.cipher.encrypt(credential);
                    prefs.prefs.edit().putString("KEY_FIREBASE_TOKEN", encrypted).commit();
                    break;
                }
                case 2: {
                    SecurePreferences prefs = SecurePreferences.getInstance(context);
                    if (!TextUtils.isEmpty(credential)) {
                        String encrypted = prefs.cipher.encrypt(credential);
                        prefs.prefs.edit().putString("KEY_APP_UID", encrypted).commit();
                    }
                    break;
                }
                case 3: {
                    SecurePreferences prefs = SecurePreferences.getInstance(context);
                    if (!TextUtils.isEmpty(credential)) {
                        String encrypted = prefs.cipher.encrypt(credential);
                        prefs.prefs.edit().putString("KEY_APP_SECRET", encrypted).commit();
                    }
                    break;
                }
            }

            // The table copy is written only while logged in. When logged out, getCredential finds
            // no newer table row and falls back to preferences.
            if (SecurePreferences.getInstance(context).isLoggedIn()) {
                boolean isEncrypted = true;

                try {
                    File file = context.getApplicationContext().getDatabasePath("lorvivel_db.db");
                    isEncrypted = !SyncAlarmScheduler.isSqliteFile(file.getPath());
                } catch (Exception e) {
                }

                // Per-value encoding mirrors getCredential: it applies only when the database
                // file reads as plain SQLite.
                if (!isEncrypted) {
                    credential = (Build.VERSION.SDK_INT >= 24 ? new AesEncryptionService(context) : new PreNPlainEncryptionService(context)).writeValue(credential);
                }

                if (CredTableHandler.instance == null) {
                    CredTableHandler.instance = new CredTableHandler();
                }
                // writeValue can return empty; in that case nothing is deleted, so the previous
                // row survives.
                if (!TextUtils.isEmpty(credential)) {
                    // Deleting before inserting keeps a single row per cred_id. This is what
                    // getCredential's limit of 1 relies on.
                    DatabaseHelper.delete(context, "cred", "cred_id=?", new String[]{String.valueOf(id)});
                    ContentValues values = new ContentValues();
                    values.put("column_value", credential);
                    values.put("cred_id", Integer.valueOf(id));
                    DatabaseHelper.insert(context, "cred", values);
                }
            }
        }
    }
}
