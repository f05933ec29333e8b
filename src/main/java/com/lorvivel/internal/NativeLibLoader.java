/*
 * Loads the sqliteX native library, either by name through the system loader or from an explicit
 * file path. Installs under /data/app, and apps whose nativeLibraryDir exists, load it by name;
 * the second case also deletes any leftover files/libs copy. Otherwise libsqliteX.so is extracted
 * from the package file into files/libs and loaded by absolute path.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class NativeLibLoader {

    private static String SQLITE_ORG_LIB = "sqliteX";

    public static void loadSqliteLibrary(Context context) {
        Context applicationContext = context.getApplicationContext();

        if (applicationContext.getApplicationInfo().sourceDir.startsWith("/data/app")) {
            System.loadLibrary(SQLITE_ORG_LIB);
            return;
        }

        String pkgSourcePath = applicationContext.getApplicationInfo().sourceDir;
        File nativeLibPath = new File(applicationContext.getApplicationInfo().nativeLibraryDir);
        File destDir = new File(applicationContext.getFilesDir() + File.separator + "libs");
        String libraryFilename = String.format("lib%s.so", SQLITE_ORG_LIB);
        File destFile = new File(destDir, libraryFilename);

        // native lib directory exists, use it
        if (nativeLibPath.exists()) {
            // remove /files/libs directory
            if (destDir.exists()) {
                FileUtils.deleteRecursively(destDir);
            }
            System.loadLibrary(SQLITE_ORG_LIB);
        } else {
            try {
                // Extraction runs only when the file is missing, so later calls reuse the earlier
                // copy. A failed extraction is caught below, and the load is skipped.
                if (!destFile.exists()) {
                    FileUtils.extractNativeLibrary(pkgSourcePath, SQLITE_ORG_LIB, destDir);
                }
                System.load(destFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
