/*
 * SharedPreferences-backed, process-wide store for tokens, ids, flags and device lists.
 * getInstance builds the single instance and its cipher. Token and id getters move any legacy
 * plain value into an encrypted key through migrateOldValue, then decrypt and cache it.
 * getAccessToken can trigger a throttled re-authentication through refreshSession. Device lists
 * are stored as one encrypted comma-joined string that is read, extended and written back. Plain
 * flags and numbers are stored unencrypted.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;

/**
 * Process-wide store over the "lorvivel_preferences" file. Tokens and ids are kept encrypted through
 * cipher, and each is cached in memory after its first non-empty read.
 */
public class SecurePreferences {
    public String cachedAccessToken;
    public String cachedLorvivelId;
    public String cachedUserAuthToken;
    public CipherHelper cipher;
    public Context context;
    /**
     * Each token has its own lock, so work on one token never waits on another. sLoginLock is
     * static and shared.
     */
    public Object lorvivelIdLock;
    public Object userAuthTokenLock;
    public static volatile SecurePreferences sInstance = null;
    public static final Object sInitLock = new Object();
    public SharedPreferences prefs = null;
    public Object accessTokenLock = new Object();
    /**
     * This is set at construction, so refreshSession does nothing during the first 10 seconds
     * after the instance is created.
     */
    public long lastRefreshTime = 0;
    public static final Object sLoginLock = new Object();
    public static String[] legacyKeys = {"KUAT", "KNID", "KSAT", "KEY_REFRESH_TOKEN", "KEY_APP_UID", "KEY_APP_SECRET", "KEY_OLD_SDK_TOKEN_FOR_DELETION", "KEY_FIREBASE_TOKEN", "KATR", "KEY_LAST_VAP_SCAN_RESULT", "KEY_LAST_KNOWN_LOCATION"};
    public static String[] migrationKeys = {"KEY_OLD_SDK_TOKEN_FOR_DELETION", "KATR", "KEY_FIREBASE_TOKEN", "KEY_LAST_VAP_SCAN_RESULT", "KEY_LAST_KNOWN_LOCATION"};

    /**
     * Preferences are opened from the passed context, but only the application context is kept.
     */
    public SecurePreferences(Context context) {
        this.lorvivelIdLock = new Object();
        this.userAuthTokenLock = new Object();
        this.prefs = context.getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE);
        this.context = context.getApplicationContext();
        this.lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * An empty cache is read again on every call. A plain "KEY_LORVIVEL_ID" value is first moved into
     * encrypted "KNID". If that move fails, the plain value is returned. The result is "" rather
     * than null when nothing is stored.
     */
    public String getLorvivelId() {
        if (!TextUtils.isEmpty(this.cachedLorvivelId)) {
            return this.cachedLorvivelId;
        }
        synchronized (this.lorvivelIdLock) {
            // migrateOldValue also returns true when no legacy key exists, so a fresh install
            // reads KNID directly and gets "" when that is absent too.
            if (migrateOldValue("KEY_LORVIVEL_ID", "KNID")) {
                this.cachedLorvivelId = getDecryptedString("KNID", "");
            } else {
                this.cachedLorvivelId = this.prefs.getString("KEY_LORVIVEL_ID", "");
            }
            return this.cachedLorvivelId;
        }
    }

    /**
     * Double-checked creation under sInitLock. The cipher is built from the "p_values" storage
     * once, right after the single instance is constructed.
     */
    public static SecurePreferences getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sInitLock) {
                if (sInstance == null) {
                    sInstance = new SecurePreferences(context);
                    sInstance.cipher = PreferenceStorageFactory.getStorage(context.getApplicationContext(), "p_values");
                }
            }
        }
        return sInstance;
    }

    public boolean isLoggedIn() {
        // When the flag was never written, it is derived once from whether an access token exists.
        // It is then committed synchronously, so later calls just read the stored boolean.
        if (!this.prefs.contains("IS_LOGGED_IN")) {
            synchronized (sLoginLock) {
                // getAccessToken may call refreshSession here, which can start re-authentication.
                boolean z = !TextUtils.isEmpty(getAccessToken());
                this.prefs.edit().putBoolean("IS_LOGGED_IN", z).commit();
                return z;
            }
        }
        return this.prefs.getBoolean("IS_LOGGED_IN", false);
    }

    /**
     * Unlike getLorvivelId, this returns null, not "", when no token is stored.
     */
    public String getAccessToken() {
        if (!TextUtils.isEmpty(this.cachedAccessToken)) {
            return this.cachedAccessToken;
        }
        synchronized (this.accessTokenLock) {
            if (migrateOldValue("KEY_ACCESS_TOKEN", "KSAT")) {
                this.cachedAccessToken = getDecryptedString("KSAT", null);
            } else {
                this.cachedAccessToken = this.prefs.getString("KEY_ACCESS_TOKEN", null);
            }
            // An empty token while the stored flag says logged in means the token went missing, so
            // a session refresh is attempted.
            if (TextUtils.isEmpty(this.cachedAccessToken) && this.prefs.getBoolean("IS_LOGGED_IN", false)) {
                refreshSession();
            }
            return this.cachedAccessToken;
        }
    }

    /**
     * Throttled to one attempt per 10000 ms. With lastRefreshTime at 0 s, a call at 5 s returns at
     * once. A call at 12 s proceeds and moves lastRefreshTime to 12 s.
     */
    public void refreshSession() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.lastRefreshTime <= 10000) {
            return;
        }
        this.lastRefreshTime = currentTimeMillis;
        if (TextUtils.isEmpty(this.cachedAccessToken) && this.prefs.getBoolean("IS_LOGGED_IN", false)) {
            AuthFailureManager authFailureManager = AuthFailureManager.getInstance();
            SecurePreferences store = getInstance(context);
            // KSAT is decrypted straight from storage rather than from the cache. reAuthenticate
            // runs only when that stored token is also empty.
            if (TextUtils.isEmpty(store.cipher.decrypt(store.prefs.getString("KSAT", null)))) {
                authFailureManager.reAuthenticate(context, false, null);
            }
        }
    }

    /**
     * legacyKey is the legacy plain key, and an empty key becomes "DEFAULT_EMPTY_KEY". Once cached, the
     * value is returned whatever key is passed.
     */
    public String getUserAuthToken(String legacyKey) {
        if (!TextUtils.isEmpty(this.cachedUserAuthToken)) {
            return this.cachedUserAuthToken;
        }
        if (TextUtils.isEmpty(legacyKey)) {
            legacyKey = "DEFAULT_EMPTY_KEY";
        }
        synchronized (this.userAuthTokenLock) {
            // A legacy plain token under legacyKey is moved into encrypted KUAT. If that fails,
            // the plain value under legacyKey is returned.
            if (migrateOldValue(legacyKey, "KUAT")) {
                this.cachedUserAuthToken = getDecryptedString("KUAT", null);
            } else {
                this.cachedUserAuthToken = this.prefs.getString(legacyKey, null);
            }
            return this.cachedUserAuthToken;
        }
    }

    /**
     * Returns null when the key was never written, and otherwise the decrypted stored string.
     */
    public String getFirebaseToken() {
        if (!this.prefs.contains("KEY_FIREBASE_TOKEN")) {
            return null;
        }
        return this.cipher.decrypt(this.prefs.getString("KEY_FIREBASE_TOKEN", null));
    }

    public void setLastWokeUpTime(long time) {
        this.prefs.edit().putLong("KEY_LAST_TIME_WOKE_UP_RECORDED", time).apply();
    }

    public String getAppUid() {
        return this.cipher.decrypt(this.prefs.getString("KEY_APP_UID", null));
    }

    public String getRemoteConfiguration() {
        return this.prefs.getString("KEY_REMOTE_CONFIGURATION", null);
    }

    /**
     * cachedLorvivelId is left as it is, so a non-empty cached id keeps being returned after this
     * call.
     */
    public void setLorvivelId(String lorvivelId) {
        synchronized (this.lorvivelIdLock) {
            this.prefs.edit().putString("KNID", this.cipher.encrypt(lorvivelId)).apply();
        }
    }

    public boolean isAppInForeground() {
        return this.prefs.getBoolean("lorvivel_as_foreground", false);
    }

    public boolean shouldSendBackgroundLogForce() {
        return this.prefs.getBoolean("KEY_SHOULD_SEND_BACKGROUND_LOG_FORCE", false);
    }

    public boolean shouldUseCustomPedometer() {
        return this.prefs.getBoolean("SHOULD_USE_CUSTOM_PEDOMETER", false);
    }

    /**
     * An empty or null token removes the key, so getOldSdkToken then returns null. A real token is
     * committed synchronously, while removal is applied asynchronously.
     */
    public void setOldSdkToken(String token) {
        if (TextUtils.isEmpty(token)) {
            this.prefs.edit().remove("KEY_OLD_SDK_TOKEN_FOR_DELETION").apply();
        } else {
            this.prefs.edit().putString("KEY_OLD_SDK_TOKEN_FOR_DELETION", this.cipher.encrypt(token)).commit();
        }
    }

    public String getOldSdkToken() {
        if (!this.prefs.contains("KEY_OLD_SDK_TOKEN_FOR_DELETION")) {
            return null;
        }
        return this.cipher.decrypt(this.prefs.getString("KEY_OLD_SDK_TOKEN_FOR_DELETION", null));
    }

    /**
     * Two separate synchronous commits: the encrypted timestamp first, then the CRT_TMSP_MIGRATE
     * flag set to true.
     */
    public void setCreationTimestamp(String timestamp) {
        this.prefs.edit().putString("CRT_TMSP", this.cipher.encrypt(timestamp)).commit();
        this.prefs.edit().putBoolean("CRT_TMSP_MIGRATE", true).commit();
    }

    /**
     * Returns "" when nothing is stored or when reading or decrypting throws.
     */
    public String getBluetoothDevices() {
        try {
            String string = this.prefs.getString("KEY_CONNECTED_BLUETOOTH_DEVICES", "");
            return !string.isEmpty() ? this.cipher.decrypt(string) : string;
        } catch (Throwable unused) {
            return "";
        }
    }

    /**
     * Appends "," plus device with no duplicate check. From an empty list, adding "aa" stores ",aa".
     */
    public void addBluetoothDevice(String device) {
        try {
            this.prefs.edit().putString("KEY_CONNECTED_BLUETOOTH_DEVICES", this.cipher.encrypt(getBluetoothDevices() + "," + device)).apply();
        } catch (Throwable unused) {
        }
    }

    /**
     * Any exception while reading or decrypting yields "".
     */
    public String getWifiDevices() {
        String str = "";
        try {
            String string = this.prefs.getString("KEY_CONNECTED_WIFI_DEVICES", "");
            if (!string.isEmpty()) {
                str = this.cipher.decrypt(string);
            }
        } catch (Throwable unused) {
        }
        return str;
    }

    /**
     * Skipped when device occurs anywhere in the list as a substring, so "ab" is not added once "abc"
     * is stored.
     */
    public void addWifiDevice(String device) {
        try {
            String wifiDevices = getWifiDevices();
            if (wifiDevices != null && !wifiDevices.contains(device)) {
                this.prefs.edit().putString("KEY_CONNECTED_WIFI_DEVICES", this.cipher.encrypt(wifiDevices + "," + device)).apply();
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Updates the cache and commits synchronously under the same lock that getUserAuthToken uses.
     */
    public void setUserAuthToken(String token) {
        synchronized (this.userAuthTokenLock) {
            this.cachedUserAuthToken = token;
            this.prefs.edit().putString("KUAT", this.cipher.encrypt(token)).commit();
        }
    }

    /**
     * KSAT and IS_LOGGED_IN=true go in one commit, so isLoggedIn returns true afterward.
     * cachedAccessToken is not touched here.
     */
    public void setAccessToken(String token) {
        synchronized (this.accessTokenLock) {
            this.prefs.edit().putString("KSAT", this.cipher.encrypt(token)).putBoolean("IS_LOGGED_IN", true).commit();
        }
    }

    public void putLongValue(String key, long value) {
        this.prefs.edit().putLong(key, value).apply();
    }

    /**
     * Returns 0 for a key that was never written.
     */
    public long getLongValue(String key) {
        return this.prefs.getLong(key, 0L);
    }

    public String getUserDetails() {
        String str = "";
        try {
            String string = this.prefs.getString("KEY_USER_DETAILS", "");
            if (!string.isEmpty()) {
                str = this.cipher.decrypt(string);
            }
        } catch (Throwable unused) {
        }
        return str;
    }

    // Stores a legacy plain value encrypted under the new key; false when that could not be done.
    public final boolean migrateOldValue(String oldKey, String newKey) {
        // A missing legacy key counts as success, so callers go on to read the new encrypted key.
        if (this.prefs.contains(oldKey)) {
            String string = this.prefs.getString(oldKey, null);
            if (TextUtils.isEmpty(string)) {
                Logger.getInstance(this.context).log(Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "Preferences", "updateOldValues()", "old value is empty for key: " + oldKey);
                return false;
            }
            // An empty encryption result returns false, so the caller falls back to the plain
            // legacy value.
            String encrypt = this.cipher.encrypt(string);
            if (TextUtils.isEmpty(encrypt)) {
                this.prefs.edit().putString("BlockException", string).apply();
                return false;
            }
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString(newKey, encrypt).apply();
            // apply updates the in-memory map at once, so this read-back sees the new value before
            // it reaches disk.
            if (TextUtils.isEmpty(this.prefs.getString(newKey, null))) {
                Logger.getInstance(this.context).log(Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "Preferences", "updateOldValues()", "new value is not stored properly and returned empty");
                return false;
            }
            // The legacy key is removed only after the encrypted copy is confirmed readable, so a
            // failed step keeps the plain value.
            edit.remove(oldKey).commit();
        }
        return true;
    }

    /**
     * Null or empty stored values are returned as they are, without calling decrypt. For KNID with
     * default "", a missing key gives "".
     */
    public final String getDecryptedString(String key, String defaultValue) {
        String string = this.prefs.getString(key, defaultValue);
        return !TextUtils.isEmpty(string) ? this.cipher.decrypt(string) : string;
    }
}
