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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Shared by the issue 8 tests: a fresh SDK for each test (its process-wide singletons dropped, so
 * none holds the previous test's application), WorkManager running its work inline, a signed-in
 * SDK, the JobScheduler jobs run the way the system runs them, and the SDK's tables read through
 * its content provider.
 */
public final class Issue8TestSupport {

    private static List<Field> singletonFields;

    private Issue8TestSupport() {
    }

    public static Application freshSdk() throws Exception {
        for (Field field : singletonFields()) {
            field.set(null, null);
        }
        ServerUrlProvider.config = null;
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new KeyStoreProvider());
        }
        Application app = RuntimeEnvironment.getApplication();
        Configuration cfg = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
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
                        Issue8TestSupport.class.getClassLoader());
                for (Field field : cls.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == cls) {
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

    /**
     * The JVM has no "AndroidKeyStore", where the SDK keeps the AES key of its encrypted
     * preferences: this provider stands in for it in the tests, keeping generated keys in memory.
     */
    public static final class KeyStoreProvider extends Provider {
        static final Map<String, Key> KEYS = new HashMap<>();

        KeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests");
            putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new Store();
                }
            });
            putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new Generator();
                }
            });
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            size = ((KeyGenParameterSpec) params).getKeySize();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            size = keysize;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(size);
                SecretKey key = generator.generateKey();
                synchronized (KeyStoreProvider.KEYS) {
                    KeyStoreProvider.KEYS.put(alias, key);
                }
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        private final Map<String, Key> keys = KeyStoreProvider.KEYS;

        @Override
        public Key engineGetKey(String alias, char[] password) {
            synchronized (keys) {
                return keys.get(alias);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (keys) {
                return keys.containsKey(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (keys) {
                return Collections.enumeration(new ArrayList<>(keys.keySet()));
            }
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (keys) {
                keys.remove(alias);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            synchronized (keys) {
                keys.put(alias, key);
            }
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }
    }
}
