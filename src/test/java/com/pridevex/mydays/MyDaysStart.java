package com.pridevex.mydays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.internal.EnvironmentRouter;
import com.lorvivel.internal.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * The program's start in its host, Robolectric (not a test; run it with
 * {@code mvn -B -q test -Dtest=MyDaysStart}). Stores a few period starts for the default user as
 * the calendar stores them (unless there are some), starts the launcher as Android would, follows
 * the activities it starts, prints the texts of the screen it ends on (and of a dialog shown over
 * it, such as the consent dialog of a first start), and writes a PNG of that screen to
 * target/mydays-start.png. The PNG needs Robolectric's native graphics runtime: on SDK 35 that is
 * android-all's libandroid_runtime, which ships for Linux x86_64 and aarch64, macOS and Windows
 * x86_64 (nativeruntime-dist-compat, without Linux aarch64, serves only older SDKs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyDaysStart {

    @Test
    public void start() throws Exception {
        // the Lorvivel backend stand-in on this machine, and the setting that points the SDK at it;
        // a device with the features the SDK's sign-in asks for
        Application app = RuntimeEnvironment.getApplication();
        LorvivelBackendStandIn backend = LorvivelBackendStandIn.start(app);
        EnvironmentRouter.saveRoute(app, new SdkConfig(backend.url(), backend.url(), LorvivelEnvironmentType.PRODUCTION, false));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        // the manifest's content providers, created at the process start as Android does (WorkManager's
        // initializer, Firebase's, the file provider, the SDK's database)
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // example entries: periods started on the 1st of this month and 4 and 8 weeks before
        int sinceFirst = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
        AppStartSupport.storePeriodStartsUnlessAny(AppStartSupport.DEFAULT_USER, sinceFirst + 56, sinceFirst + 28, sinceFirst);
        StringBuilder log = new StringBuilder();
        Activity screen = AppStartSupport.launch(log);
        System.out.print(log);
        System.out.println("== screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        View root = screen.getWindow().getDecorView();
        System.out.print(AppStartSupport.screenTexts(root));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("== dialog over the screen:");
                System.out.print(AppStartSupport.screenTexts(d.getWindow().getDecorView()));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/mydays-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== PNG of the screen: " + png.getAbsolutePath());
    }
}
