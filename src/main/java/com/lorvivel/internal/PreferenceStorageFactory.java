/*
 * Chooses the CipherHelper that encrypts stored preference values and moves legacy values to a new
 * key. getStorage routes API 23+ calls through createWithMigration under LOCK, while older
 * versions get a SecretKeyEncryptionService keyed directly by secureName. createWithMigration
 * returns the service keyed by ANDROID_M_MIGRATION_KEY plus secureName when the migration flag is
 * set or a saved KUAT or KSAT value is empty. Otherwise, for p_values, it decrypts each legacy
 * value with the old service, re-encrypts it with the new one and sets the flag. It returns the
 * old service if any step leaves an empty value.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;

import java.util.ArrayList;

public class PreferenceStorageFactory {

    public static final Object LOCK = new Object();

    public static CipherHelper createWithMigration(final Context context, String secureName) {

        SharedPreferences preferences = context.getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE);
        SharedPreferences migrationPreferences = context.getSharedPreferences("lorvivel_migration_prefs", Context.MODE_PRIVATE);

        String savedUat = preferences.getString("KUAT", "");
        String savedSat = preferences.getString("KSAT", "");

        boolean isAndroidMigration = false;
        // With both tokens saved, the stored flag decides; if either is empty, the flag is written
        // as true, so this call and every later one take the migrated-key path.
        if (!TextUtils.isEmpty(savedUat) && !TextUtils.isEmpty(savedSat)) {
            isAndroidMigration = migrationPreferences.getBoolean("ANDROID_M_MIGRATION_KEY", false);
        } else {
            migrationPreferences.edit().putBoolean("ANDROID_M_MIGRATION_KEY", true).apply();
            isAndroidMigration = true;
        }

        if (isAndroidMigration) {
            // For secureName p_values the alias becomes ANDROID_M_MIGRATION_KEYp_values.
            String migrationKey = "ANDROID_M_MIGRATION_KEY" + secureName;
            AndroidKeyStoreWrapper prefsStorage = new AndroidKeyStoreWrapper(context);
            AsymmetricCipherWrapper logger = new AsymmetricCipherWrapper(Logger.getInstance(context));
            return new SecretKeyEncryptionService(logger, prefsStorage, migrationKey);
        }

        AndroidKeyStoreWrapper keyStore = new AndroidKeyStoreWrapper(context);
        // Service under the original alias, used to decrypt the legacy values and returned
        // whenever the migration fails.
        SecretKeyEncryptionService encryptedStorage = new SecretKeyEncryptionService(new AsymmetricCipherWrapper(Logger.getInstance(context)), keyStore, secureName);

        String migrationKeyBase = "ANDROID_M_MIGRATION_KEY" + secureName;
        AndroidKeyStoreWrapper prefsStorage = new AndroidKeyStoreWrapper(context);
        AsymmetricCipherWrapper logger = new AsymmetricCipherWrapper(Logger.getInstance(context));
        SecretKeyEncryptionService migrationStorage = new SecretKeyEncryptionService(logger, prefsStorage, migrationKeyBase);
        // Names other than p_values get the migrated-key service without any values being moved.
        CipherHelper storage = migrationStorage;
        if (secureName.equals("p_values")) {
            SharedPreferences preferences2 = context.getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE);
            ArrayList<String> encryptedValues = new ArrayList<String>();
            ArrayList<String> keys = new ArrayList<String>();
            for (String key : SecurePreferences.legacyKeys) {
                String value = preferences2.getString(key, null);
                // An empty value is skipped if its key is among migrationKeys, and is still
                // collected otherwise.
                if (TextUtils.isEmpty(value)) {
                    // key not found - check if it is needed
                    boolean found = true;
                    for (String other : SecurePreferences.migrationKeys) {
                        if (other.equals(key)) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        encryptedValues.add(value);
                        keys.add(key);
                    }
                } else {
                    encryptedValues.add(value);
                    keys.add(key);
                }
            }

            String[] encArray = encryptedValues.toArray(new String[encryptedValues.size()]);
            int size = encArray.length;
            boolean migrationLegacySuccess = false;
            // Nothing is converted unless every collected value is non-empty; otherwise the flag
            // stays unset and the old service is returned, so the next call tries again.
            if (!DeviceUtils.isAnyEmpty(encArray)) {
                String[] decrypted = new String[size];
                for (int i = 0; i < size; i++) {
                    decrypted[i] = encryptedStorage.decrypt(encArray[i]);
                }
                String[] newEncryptedValues = new String[size];
                if (DeviceUtils.isAnyEmpty(decrypted)) {
                    migrationLegacySuccess = false;
                    Logger.log(context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, Logger.Type.DEFAULT, "Preferences", "migrateEncryptionService", "Old EncryptionService failed to decrypt values");
                } else {
                    for (int i = 0; i < size; i++) {
                        newEncryptedValues[i] = migrationStorage.encrypt(decrypted[i]);
                    }
                    if (!DeviceUtils.isAnyEmpty(newEncryptedValues)) {
                        for (int i = 0; i < size; i++) {
                            // Each value is written with its own apply and the flag only after all
                            // of them, so an incomplete run is retried.
                            preferences2.edit().putString(keys.get(i), newEncryptedValues[i]).apply();
                        }
                        final SharedPreferences migrationPrefs = context.getSharedPreferences("lorvivel_migration_prefs", Context.MODE_PRIVATE);
                        migrationPrefs.edit().putBoolean("ANDROID_M_MIGRATION_KEY", true).apply();
                        migrationLegacySuccess = true;
                        Logger.log(context, Logger.Level.DEBUG, Logger.Category.ENCRYPTION, Logger.Type.DEFAULT, "Preferences", "migrateEncryptionService", "Migrated successfully");
                    } else {
                        migrationLegacySuccess = false;
                        Logger.log(context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, Logger.Type.DEFAULT, "Preferences", "migrateEncryptionService", "New EncryptionService failed to encrypt valid decrypted values");
                    }
                }
            }
            if (migrationLegacySuccess) {
                storage = migrationStorage;
            }else {
                storage = encryptedStorage;
            }
        }

        return storage;
    }

    /**
     * On API 23 and later, LOCK keeps two threads from running the migration at once.
     */
    public static CipherHelper getStorage(Context context, String secureName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            synchronized (LOCK) {
                return createWithMigration(context, secureName);
            }
        } else {
            AndroidKeyStoreWrapper keyStore = new AndroidKeyStoreWrapper(context);
            SecretKeyEncryptionService encryptedStorage = new SecretKeyEncryptionService(new AsymmetricCipherWrapper(Logger.getInstance(context)) , keyStore, secureName);

            return encryptedStorage;
        }
    }


}
