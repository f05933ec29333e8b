package com.lorvivel.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.standalonesdk.service.LorvivelPushHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Shared by the SDK job tests: a fresh SDK for each test (its process-wide singletons dropped, so
 * none holds the previous test's application), WorkManager running its work inline, a signed-in
 * SDK, the JobScheduler jobs run the way the system runs them, and the SDK's tables read through
 * its content provider.
 */
public final class SdkJobTestSupport {

    private static List<Field> singletonFields;
    /** The stand-in the current test signed in at; the next test's freshSdk stops it. */
    private static LorvivelBackendStandIn backend;

    private SdkJobTestSupport() {
    }

    public static Application freshSdk() throws Exception {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
        // the previous test's syncs and log writes end first, so none reaches this test's SDK
        if (RequestManager.sInstance != null) {
            RequestManager.sInstance.requestQueue.stop();
        }
        for (ExecutorService executor : new ExecutorService[]{SyncManager.instance != null ? SyncManager.instance.executor : null,
                Logger.instance != null ? Logger.instance.executor : null}) {
            if (executor != null) {
                executor.shutdownNow();
                executor.awaitTermination(5, TimeUnit.SECONDS);
            }
        }
        for (Field field : singletonFields()) {
            field.set(null, null);
        }
        ServerUrlProvider.config = null;
        Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Global.putInt(app.getContentResolver(), "wifi_on", 1);
        Configuration cfg = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run)
                .setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        // a leftover thread of the previous test may be making the SDK's preferences: the test
        // takes them once their cipher is set
        SecurePreferences.getInstance(app);
        synchronized (SecurePreferences.sInitLock) {
            // held by whoever makes them until the cipher is set
        }
        return app;
    }

    /** Every static, non-final field of an SDK class that holds an instance of that class. */
    private static synchronized List<Field> singletonFields() throws Exception {
        if (singletonFields == null) {
            List<Field> fields = new ArrayList<>();
            File root = new File("target/classes");
            collect(root, new File(root, "com/lorvivel"), fields);
            singletonFields = fields;
        }
        return singletonFields;
    }

    private static void collect(File root, File dir, List<Field> fields) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                collect(root, file, fields);
            } else if (file.getName().endsWith(".class")) {
                String name = root.toURI().relativize(file.toURI()).getPath();
                Class<?> cls = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                        SdkJobTestSupport.class.getClassLoader());
                for (Field field : cls.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // SensorsManager builds its singleton once, in its static initializer.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == cls
                            && cls != SensorsManager.class) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
        }
    }

    /** What the SDK stores once its silent authentication has given it an access token. */
    public static void signIn(Context context) {
        SecurePreferences.getInstance(context).setAccessToken("access-token-" + context.getPackageName());
    }

    /**
     * Points the SDK at the backend stand-in (its saved route) and signs this device in there as
     * the SDK's silent authentication does: registration with the app's credentials, then the
     * token request, whose push the SDK's push handler takes in (SDK, access and refresh tokens).
     */
    public static LorvivelBackendStandIn signInAt(Context context) throws Exception {
        backend = LorvivelBackendStandIn.start(context);
        EnvironmentRouter.saveRoute(context, new SdkConfig(backend.url(), backend.url(), LorvivelEnvironmentType.PRODUCTION, false));
        ServerUrlProvider.config = null;
        JSONObject registration = post(backend.url() + "api/v2/users/silent", new JSONObject()
                .put("clientUid", "app-uid").put("clientSecret", "app-secret").put("pushToken", "push-token")
                .put("uniqueDeviceId", "device-1"));
        post(backend.url() + "api/v2/users/silent/tokens", new JSONObject().put("code",
                registration.getJSONObject("data").getString("code")));
        new CredentialStore().setCredential(context, "app-uid", 2);
        new CredentialStore().setCredential(context, "app-secret", 3);
        List<Map<String, String>> pushes = backend.pushes();
        LorvivelPushHandler.handlePush(context, pushes.get(pushes.size() - 1));
        return backend;
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The access token the SDK holds now (its user auth token), read from its preferences. */
    public static String accessToken(Context context) {
        SecurePreferences prefs = SecurePreferences.getInstance(context);
        prefs.cachedUserAuthToken = null;
        return prefs.getUserAuthToken(prefs.getAppUid());
    }

    /** What the device uploaded to a path of the stand-in (the one signed-in user's uploads). */
    public static List<JSONObject> uploads(LorvivelBackendStandIn backend, String path) {
        List<JSONObject> stored = backend.users().get(0).uploads.get(path);
        return stored != null ? new ArrayList<>(stored) : new ArrayList<JSONObject>();
    }

    /**
     * Remote configuration that keeps the syncs a device starts by itself (charger, wake-up,
     * airplane mode) out of a test, so that only the job under test uploads.
     */
    public static void quietDeviceSyncs(Context context) {
        SecurePreferences.getInstance(context).prefs.edit().putString("KEY_REMOTE_CONFIGURATION",
                "{\"sync_preferences\":{\"sync_source_black_list\":[\"PowerConnected\",\"WakeUp\",\"SyncAirplaneModeNotActive\"]},"
                        + "\"data_preferences\":{\"is_data_collection_enabled\":true}}").commit();
    }

    public static JobInfo pendingJob(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.getPendingJob(jobId);
    }

    /**
     * Runs the scheduled job the way the system does: the service is created, onStartJob gets the
     * job's parameters, then the job's background work runs until it calls jobFinished.
     */
    public static JobService runJob(Context context, int jobId) throws Exception {
        JobInfo info = pendingJob(context, jobId);
        if (info == null) throw new AssertionError("job " + jobId + " is not scheduled");
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!info.isPeriodic()) scheduler.cancel(jobId);
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.getService().getClassName());
        final JobService service = (JobService) Robolectric.buildService(cls).create().get();
        service.onStartJob(jobParameters(jobId, info.getExtras()));
        return service;
    }

    public static JobParameters jobParameters(int jobId, PersistableBundle extras) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            }
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<ContentValues> rows(Context context, String table) {
        List<ContentValues> rows = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                DatabaseHelper.buildTableUri(context, table, null, null, null), null, null, null, null);
        if (cursor == null) return rows;
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
            rows.add(values);
        }
        cursor.close();
        return rows;
    }
}
