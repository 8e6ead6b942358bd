/*
 * Robolectric tests for PrepareSdkUtils that run against the app's files directory. The prepare
 * tests expect a zip named "mengshu" to be kept in "_zx_res" and its entries extracted beside it,
 * with extraction done once per app versionCode. The loadSo tests expect a failed load to be
 * logged under the "sdk" tag, and a library placed in "_zx_lib" to load.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PrepareSdkUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds both the archive copy and everything extracted from it.
     */
    private final File resDir = new File(context.getFilesDir(), "_zx_res");

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(resDir, name).toPath()));
    }

    /**
     * Writes a one-entry zip as resDir/mengshu, overwriting any copy, so prepare finds a
     * pre-existing archive.
     */
    private void writeCopy(String entry, String text) throws Exception {
        resDir.mkdirs();
        // Closing the stream writes the zip's central directory; without it the archive could not
        // be read back.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(resDir, "mengshu")))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes());
        }
    }

    @Test
    public void prepareCopiesTheAssetAndUnzipsItInsideResDir() throws Exception {
        PrepareSdkUtils.prepare(context);

        assertTrue(new File(resDir, "mengshu").isFile());
        assertEquals("hello\n", read("a.txt"));
        assertEquals("inner\n", read("sub/b.txt"));
        // Nothing named "x" may be left directly in the files directory after prepare.
        assertFalse(new File(context.getFilesDir(), "x").exists());
    }

    @Test
    public void prepareUnzipsACopyAlreadyInResDir() throws Exception {
        writeCopy("d/c.txt", "copy");

        PrepareSdkUtils.prepare(context);

        assertEquals("copy", read("d/c.txt"));
        // A copy already in place is used instead of the bundled asset, so the asset's a.txt never
        // appears.
        assertFalse(new File(resDir, "a.txt").exists());
    }

    @Test
    public void prepareUnzipsOnceAndOnceMoreAfterAnUpdate() throws Exception {
        File extracted = new File(resDir, "a.txt");
        PrepareSdkUtils.prepare(context);
        extracted.delete();
        // Same versionCode, so no second extraction and the deleted file stays gone.
        PrepareSdkUtils.prepare(context);
        assertFalse(extracted.exists());

        writeCopy("old.txt", "old");
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.versionCode = 2;
        // After the version bump, a.txt returns although the copy only held old.txt, so the
        // bundled asset was copied again.
        shadowOf(context.getPackageManager()).installPackage(info);
        PrepareSdkUtils.prepare(context);
        assertTrue(extracted.exists());
        extracted.delete();
        PrepareSdkUtils.prepare(context);
        assertFalse(extracted.exists());
    }

    @Test(expected = RuntimeException.class)
    public void prepareRejectsANullContext() {
        // Passes with any RuntimeException subclass, including NullPointerException.
        PrepareSdkUtils.prepare(null);
    }

    @Test
    public void loadSoFallsBackToZxLibAndOnlyLogsWhenThatFails() throws Exception {
        PrepareSdkUtils.loadSo(context, "missing");
        assertTrue(lastLog().startsWith("加载加固后so失败"));

        File libDir = new File(context.getFilesDir(), "_zx_lib");
        libDir.mkdirs();
        // Borrows a real host shared library so loading can succeed; needs a JDK that ships this
        // file.
        Path jdkLib = Paths.get(System.getProperty("java.home"), "lib", "libsyslookup.so");
        // Named lib<name>.so so that loadSo(context, "game") finds it.
        Files.copy(jdkLib, new File(libDir, "libgame.so").toPath());

        PrepareSdkUtils.loadSo(context, "game");
        assertEquals("加载加固后的so", lastLog());
    }

    /**
     * Throws if nothing was logged under "sdk".
     */
    private static String lastLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sdk");
        return logs.get(logs.size() - 1).msg;
    }
}
