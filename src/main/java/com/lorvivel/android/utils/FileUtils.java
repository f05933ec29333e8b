/*
 * File helpers: recursive deletion of a directory tree, extraction of one native library from a
 * zip archive, and a close that ignores errors. Extraction tries entries under lib/<abi>/ in the
 * device's ABI preference order. It stops after the first copy whose written byte count matches
 * the resulting file length.
 */
package com.lorvivel.android.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Works depth-first, removing contents before the directory itself, because a non-empty
     * directory cannot be deleted. The argument must be an existing directory, since listFiles
     * returns null otherwise. Results of delete are ignored.
     */
    public static void deleteRecursively(File directory) {
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteRecursively(file);
            } else {
                file.delete();
            }
        }
        directory.delete();
    }
    
    public static void extractNativeLibrary(final String zipPath, final String libraryName,
                                            final File targetDir) throws IOException {
        // SUPPORTED_ABIS lists ABIs in preference order. The legacy CPU_ABI fields are used only
        // when that array is empty.
        String[] abiTypes = Build.SUPPORTED_ABIS;
        if (abiTypes.length <= 0) {
            if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                abiTypes = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            } else {
                abiTypes =  new String[]{Build.CPU_ABI};
            }
        }
        // Failure to open the archive propagates to the caller. Errors during each copy are caught
        // below instead.
        ZipFile zipFile = new ZipFile(zipPath);
        for (String abi : abiTypes) {
            // For abi arm64-v8a and library name foo, this looks up lib/arm64-v8a/libfoo.so.
            ZipEntry fileEntry = zipFile.getEntry(String.format("lib/%s/lib%s.so", abi, libraryName));
            if (fileEntry != null) {
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    targetDir.mkdirs();
                    // Every ABI attempt writes the same lib<name>.so file, so a later attempt
                    // overwrites an earlier partial copy.
                    File outFile = new File(targetDir, String.format("lib%s.so", libraryName));
                    out = new FileOutputStream(outFile);
                    in = zipFile.getInputStream(fileEntry);
                    int len;
                    byte b[] = new byte[4096];
                    long written = 0;
                    while ((len = in.read(b)) != -1) {
                        out.write(b, 0, len);
                        written += len;
                    }
                    out.flush();
                    out.getFD().sync();
                    // check file size
                    if (written == outFile.length()) {
                        // Permissions change only after a size-verified copy. Read and execute are
                        // opened to all users, write only to the owner. On a size mismatch the
                        // loop goes on to the next ABI.
                        targetDir.setReadable(true, false);
                        targetDir.setExecutable(true, false);
                        targetDir.setWritable(true);
                        break;
                    }

                } catch (FileNotFoundException e) {
                    // I/O errors are printed and swallowed, so the next ABI entry is still tried.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }
            }
        }
        zipFile.close();
    }

    /**
     * Accepts null. Failures from close are ignored.
     */
    public static void closeQuietly(Closeable c) {
        if (null == c) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}
