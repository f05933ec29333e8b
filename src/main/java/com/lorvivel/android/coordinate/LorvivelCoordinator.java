/*
 * Elects one installed app, among those exposing a service for the coordination action, as the
 * main data collector. It does this by obtaining each app's login state, version and staging flag,
 * binding to the other app's coordinator when the app is not this one. Clients reach this service
 * either by binding, which hands them the Messenger built in onCreate, or by start intents that
 * onStartCommand routes to a worker thread or a command task. Cross-app queries share the static
 * lock and lastCoordinationInfo: fetchCoordinationInfo clears that slot, binds through the shared
 * connection and waits up to five seconds before reading it.
 */
package com.lorvivel.android.coordinate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorvivel.wtf.BuildFlags;
import com.lorvivel.wtf.ImageLoader;
import com.lorvivel.wtf.Logger;
import com.lorvivel.wtf.PermissionPrefs;

import java.util.List;

public class LorvivelCoordinator extends Service {

    /**
     * Created in onCreate around IncomingMessageHandler; onBind returns its binder, which relies
     * on onCreate having run first.
     */
    Messenger messenger;
    /**
     * Static monitor paired with lastCoordinationInfo; fetchCoordinationInfo resets that slot and
     * waits on this monitor while holding it.
     */
    static final Object lock = new Object();

    /**
     * Result slot for the current cross-app query; it is reset to null before each bind, so null
     * after the wait means no answer came.
     */
    static CoordinationInfo lastCoordinationInfo;
    private ServiceConnection connection;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Both helpers send an explicit start intent to this service whose boolean extra selects start
     * (true) or stop (false); onStartCommand hands it to CoordinationCommandTask.
     */
    public static void startCoordination(Context context) {
        Intent startCoordination = new Intent(context, LorvivelCoordinator.class);
        startCoordination.putExtra("com.lorvivel.COORDINATION_ACTION", true);
        context.startService(startCoordination);
    }

    public static void stopCoordination(Context context) {
        Intent stopIntent = new Intent(context, LorvivelCoordinator.class);
        stopIntent.putExtra("com.lorvivel.COORDINATION_ACTION", false);
        context.startService(stopIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new Messenger(new IncomingMessageHandler(this));

        connection = new CoordinatorConnection(LorvivelCoordinator.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // An info request needs both the action and a package-name extra and runs on its own
        // thread. Any other intent carrying the coordination-action extra goes to
        // CoordinationCommandTask, while other intents, including the null one sent on a sticky
        // restart, are ignored.
        if (intent != null && "com.lorvivel.ACTION_GET_APP_COORDINATION_INFO".equals(intent.getAction()) && intent.hasExtra("com.lorvivel.EXTRA_PACKAGE_NAME")) {
            new Thread(new CoordinationInfoThread(this, intent)).start();
        } else if (intent != null && intent.hasExtra("com.lorvivel.COORDINATION_ACTION")) {
            new CoordinationCommandTask(LorvivelCoordinator.this, intent).execute(intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * True only when the elected package is this app's own; if no app qualifies the election
     * returns null and the comparison is false.
     */
    final boolean isMainDataCollector(Context context) {
        String mainCoordinatorPackage = findMainCoordinatorPackage(context);
        Logger.getInstance(context).log("Coordinate", mainCoordinatorPackage + " was chosen as main data collector");

        return context.getPackageName().equals(mainCoordinatorPackage);
    }

    /**
     * Applies the candidate rules to each app in the order queryIntentServices returns them. Apps
     * whose info can't be fetched, or whose staging flag differs from this build's, are skipped,
     * and only logged-in apps can win. Returns null when none qualifies.
     */
    private String findMainCoordinatorPackage(Context context) {
        String mainCoordinatorPackageName = null, version = null;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> supportedApps = packageManager.queryIntentServices(new Intent("com.lorvivel.android.ACTION_LORVIVEL_COORDINATION"), 0);

        if (supportedApps == null || supportedApps.size() == 0) {
            Logger.getInstance(context).log("Coordinate", "No apps that support Lorvivel coordination found. that's odd....");
            return null;
        }

        for (ResolveInfo resolveInfo : supportedApps) {
            String candidatePackageName = resolveInfo.serviceInfo.applicationInfo.packageName;
            CoordinationInfo coordinationInfo = fetchCoordinationInfo(context, candidatePackageName);

            if (coordinationInfo == null) {
                Logger.getInstance(LorvivelCoordinator.this).log("Coordinate", "Failed getting app coordination info for " + candidatePackageName);
                continue;
            }

            Logger.getInstance(LorvivelCoordinator.this).log("Coordinate", "App coordination info for " + candidatePackageName + ": [" + coordinationInfo + "]");

            if (BuildFlags.staging != coordinationInfo.staging) {
                continue;
            }

            // a logged-in Weave app always wins
            if (candidatePackageName.equals("com.lorvivel.weave") || candidatePackageName.equals("com.lorvivel.weave.staging")) {
                if (coordinationInfo.isLoggedIn()) {
                    mainCoordinatorPackageName = candidatePackageName;
                    break;
                }

                // A Weave app that is not logged in is skipped entirely, so it never reaches the
                // version rule below.
                continue;
            }

            // otherwise prefer the highest version, then the greatest package name
            if (mainCoordinatorPackageName == null || compareVersions(coordinationInfo.getVersion(), version) > 0 || (mainCoordinatorPackageName.compareTo(candidatePackageName) < 0 && TextUtils.equals(coordinationInfo.getVersion(), version))) {
                // The logged-in check comes after the ranking test, so a logged-out app never
                // changes the choice. For example, with A at "2.0" already chosen, B at "2.0"
                // replaces it only if "B" sorts after "A" and B is logged in. version changes only
                // together with the chosen package.
                if (coordinationInfo.isLoggedIn()) {
                    mainCoordinatorPackageName = candidatePackageName;
                    version = coordinationInfo.getVersion();
                }
            }
        }
        return mainCoordinatorPackageName;
    }

    /**
     * Empty or null versions sort lowest. Two non-empty versions compare as plain strings
     * character by character; for example "2.1" against "2.0" gives a positive result because '1'
     * follows '0'.
     */
    private int compareVersions(String version1, String version2) {
        if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) return 0;
        if (TextUtils.isEmpty(version1)) return -1;
        if (TextUtils.isEmpty(version2)) return 1;

        return version1.compareTo(version2);
    }

    /**
     * Returns this app's own info directly and null when the package can't be resolved. Otherwise
     * it returns whatever lastCoordinationInfo holds after the wait, which is null if nothing
     * arrived within 5000 ms.
     */
    private CoordinationInfo fetchCoordinationInfo(Context ctx, String pn) {
        CoordinationInfo coordinationInfo = null;
        if (ctx != null) {
            String packageName = ctx.getPackageName();
            if (packageName.equals(pn)) {
                coordinationInfo = new CoordinationInfo(ctx);
            } else {
                Context packageContext;
                try {
                    packageContext = ctx.createPackageContext(pn, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return coordinationInfo;
                }

                // bind to the other app's coordinator and wait for it to deliver its info
                try {
                    synchronized (lock) {
                        // Cleared before binding so that an answer left over from an earlier
                        // package can't be taken as this package's.
                        lastCoordinationInfo = null;
                        // Targets the LorvivelCoordinator class inside the other app's package.
                        Intent intent = new Intent(packageContext, LorvivelCoordinator.class);
                        ctx.bindService(intent, connection, BIND_AUTO_CREATE);
                        // wait releases lock while blocked, which lets another thread take it, set
                        // lastCoordinationInfo and notify; an interrupt just ends the wait early,
                        // and the slot is read anyway.
                        lock.wait(5000L);
                    }
                } catch (InterruptedException ignored) {}

                coordinationInfo = lastCoordinationInfo;
            }
        }

        return coordinationInfo;
    }

    /**
     * Login state, version and staging flag of one app, built either locally from this app's
     * token, SDK version and build flag, or from a Bundle; toBundle and the Bundle constructor
     * share key names.
     */
    class CoordinationInfo {
        private boolean loggedIn;
        private String version;
        private boolean staging;

        CoordinationInfo(Context context) {
            loggedIn = checkLoggedIn(context);
            version = ImageLoader.getSdkVersion();
            staging = BuildFlags.staging;
        }

        /**
         * Missing keys give false for the two flags and null for version, which compareVersions
         * ranks lowest.
         */
        public CoordinationInfo(Bundle b) {
            loggedIn = b.getBoolean("com.lorvivel.COORDINATION_INFO_IS_LOGGED_IN");
            version = b.getString("com.lorvivel.KEY_COORDINATION_INFO_VERSION");
            staging = b.getBoolean("com.lorvivel.KEY_COORDINATION_INFO_IS_STAGING", false);
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }

        public String getVersion() {
            return version;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.lorvivel.COORDINATION_INFO_IS_LOGGED_IN", this.isLoggedIn());
            bundle.putString("com.lorvivel.KEY_COORDINATION_INFO_VERSION", this.getVersion());
            bundle.putBoolean("com.lorvivel.KEY_COORDINATION_INFO_IS_STAGING", BuildFlags.staging);
            return bundle;
        }

        @Override
        public String toString() {
            return "isLoggedIn: " + loggedIn + ", version: " + version + ", isStaging: " + staging;
        }

        private boolean checkLoggedIn(Context context) {
            // An app counts as logged in whenever an access token is stored, whatever its value.
            return PermissionPrefs.getInstance(context).getAccessToken() != null;
        }
    }
}
