package com.pridevex.mydays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvivel.internal.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The app's manifest-only parts: the upgrade broadcast, the backup agent and the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeBackupAndPushTokenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        ReminderTestSupport.localTime(12, 0);
        ReminderTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ReminderTestSupport.restore();
    }

    private void packageReplaced() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ReminderTestSupport.idle();
    }

    @Test
    public void upgradeMovesOldUiUsersToThemeFourOnceAndRemembersTheVersion() {
        new DBHelper(app, "Default_User").close();
        packageReplaced();
        assertEquals(4, ThemeServices.getThemeIndex(app));
        assertEquals(409, app.getSharedPreferences("version", 0).getInt("last_upgrade_version_code", -1));
        assertFalse(app.getSharedPreferences("UPGRADE_PREFS", 0).getBoolean("should_logout", true));

        ThemeServices.setThemeIndex(app, 2);
        packageReplaced();
        assertEquals(2, ThemeServices.getThemeIndex(app));
    }

    @Test
    public void updateKeepsTheThemeThatAFreshInstallChose() throws Exception {
        AppStartSupport.launch(null);
        ThemeServices.setThemeIndex(app, 2);
        packageReplaced();
        assertEquals(2, ThemeServices.getThemeIndex(app));
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void backupAgentBacksUpTheCalendarDatabaseAndAdTimes() throws Exception {
        new DBHelper(app, "Default_User").close();
        MyBackupAgent agent = (MyBackupAgent) Class.forName(app.getApplicationInfo().backupAgentName)
                .getDeclaredConstructor().newInstance();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(agent, app);
        agent.onCreate();

        Map<?, ?> helpers = (Map<?, ?>) field(agent.getDispatcher(), BackupHelperDispatcher.class, "mHelpers");
        FileBackupHelper database = (FileBackupHelper) helpers.get("MyDaysDatabase");
        File dir = (File) field(database, FileBackupHelper.class, "mFilesDir");
        String[] files = (String[]) field(database, FileBackupHelper.class, "mFiles");
        assertEquals(app.getDatabasePath("ContactDB").getCanonicalFile(), new File(dir, files[0]).getCanonicalFile());
        assertTrue(app.getDatabasePath("ContactDB").exists());
        SharedPreferencesBackupHelper prefs = (SharedPreferencesBackupHelper) helpers.get("MyDaysSharedPrefs");
        assertArrayEquals(new String[]{"LAST_ADD_TIME"},
                (String[]) field(prefs, SharedPreferencesBackupHelper.class, "mPrefGroups"));
    }

    @Test
    public void newPushTokenIsRegisteredWithTheSignedInSdk() {
        LorvivelConnection.getInstance().initLorvivelConnection(app, null);
        SecurePreferences.getInstance(app).setAccessToken("access-token");

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        ReminderTestSupport.idle();

        assertEquals(token, app.getSharedPreferences("GCM_PREFS", 0).getString("PROPERTY_REG_ID", null));
        assertTrue(token.contains(":"));
    }
}
