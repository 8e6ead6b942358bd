/*
 * Copies a zip named "mengshu" from the app's assets into files/_zx_res, extracts it there, and
 * loads native libraries from either the normal library path or files/_zx_lib. prepare decides
 * whether to reuse the existing copy, replace it or copy it for the first time, then hands off to
 * unzipBaidu. unzipBaidu reads from _zx_res, so copyFile must run first. SpUtils keeps an
 * extraction flag and the last extracted versionCode in private SharedPreferences; the stored
 * versionCode is compared against the installed one to trigger re-copy and re-extraction after an
 * app update.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class PrepareSdkUtils {
    private static final String TAG = "sdk";

    /**
     * Preference key for the flag written only after a whole extraction loop finishes without an
     * IOException.
     */
    static String IS_UNZIPED = "isUnziped";

    /**
     * 拷贝baidu至_zx_res目录并解压
     *
     * @param context 运行时的上下文
     */

    public static void prepare(Context context) {
        if (context == null) {
            throw new RuntimeException("传入context为空");
        }
        // Both the directory and the copied zip live under internal storage, so this is relative
        // to getFilesDir().
        final File resDir = new File(context.getFilesDir(), "_zx_res");
        final File baiduFile = new File(resDir, "mengshu");
        final boolean fileExists = baiduFile.exists();
        // A copy already in _zx_res takes precedence; the asset replaces it only after the app's
        // versionCode rises.
        if (fileExists) {
            Log.i(TAG, "_zx_res中存在baidu");
            // Example: stored 2, installed 3 gives a re-copy; unzipBaidu then sees the same 3 > 2
            // and re-extracts, because the stored code is only updated after extraction.
            if (getApplicationVersionCode(context) > SpUtils.getInt(context, "app_version_code")) {
                try {
                    copyFile(context);
                } catch (IOException e) {
                    // A failed copy is only logged; extraction still runs against the copy already
                    // on disk.
                    Log.e(TAG, "assets读取资源出错" + e);
                }
            }
            // 如果存在,解压到_zx_res
            unzipBaidu(context, resDir);
        } else {
            try {
                // list("") returns only top-level asset names, so the zip is found only when it
                // sits at the assets root with exactly this name.
                final String[] list = context.getAssets().list("");
                for (String filename : list) {
                    if ("mengshu".equals(filename)) {
                        Log.i(TAG, "assets中存在baidu");
                        // 如果存在，拷贝到_zx_res，并解压
                        copyFile(context);
                        unzipBaidu(context, resDir);
                        // Returning here skips the log line that reports the asset as absent.
                        return;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "assets读取资源出错" + e);
            }
            // 如果不存在
            Log.i(TAG, "未接入加固");

        }
    }


    /**
     * Tries the standard library path first; any Throwable, such as UnsatisfiedLinkError, falls
     * back to files/_zx_lib/lib<soName>.so, e.g. "game" becomes libgame.so. If both fail, the
     * error is only logged and not rethrown.
     */
    public static void loadSo(Context context, String soName) {
        try {
            System.loadLibrary(soName);
            Log.i(TAG, "正常加载so");
        } catch (Throwable e) {
            try {
                File soFile = new File(new File(context.getFilesDir(), "_zx_lib"), "lib" + soName + ".so");
                System.load(soFile.getAbsolutePath());
                Log.i(TAG, "加载加固后的so");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                Log.e(TAG, "加载加固后so失败" + throwable);
            }
        }
    }


    // 解压
    private static final void unzipBaidu(Context context, File rootFile) {
        // 未解压过baidu或应用版本更新时，需要解压至_zx_res
        if (!SpUtils.getBoolean(context, IS_UNZIPED) || getApplicationVersionCode(context) > SpUtils.getInt(context, "app_version_code")) {
            try {
                final File baiduFile = new File(rootFile, "mengshu");
                // The ZipInputStream walks the entry list while the ZipFile supplies each entry's
                // data through getInputStream.
                ZipFile zipFile = new ZipFile(baiduFile);
                ZipInputStream inZip = new ZipInputStream(new FileInputStream(baiduFile));
                ZipEntry zipEntry;

                while ((zipEntry = inZip.getNextEntry()) != null) {
                    // Canonical paths resolve "..", so an entry like "../x" maps outside rootFile
                    // and is skipped; the appended separator also rejects sibling names such as
                    // "_zx_res2" and the root itself.
                    File entryFile = new File(rootFile, zipEntry.getName());

                    // 跳过指向_zx_res目录之外的条目
                    if (!entryFile.getCanonicalPath().startsWith(rootFile.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    if (zipEntry.isDirectory()) {
                        entryFile.mkdirs();
                    } else {
                        // Parent directories are created because a zip may contain files without
                        // separate directory entries.
                        entryFile.getParentFile().mkdirs();
                        BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFile));
                        byte[] bytes = new byte[100];
                        int len;
                        while ((len = bis.read(bytes)) != -1) {
                            bos.write(bytes, 0, len);
                        }
                        bis.close();
                        bos.close();
                    }
                }

                inZip.close();
                zipFile.close();
                // Both values are written only after every entry succeeds, so an IOException
                // leaves them unchanged and the next prepare call retries extraction.
                SpUtils.putBoolean(context, IS_UNZIPED, true);
                SpUtils.putInt(context, "app_version_code", getApplicationVersionCode(context));
                Log.i(TAG, "解压baidu成功");

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "已解压过baidu");
        }
    }

    /**
     * Overwrites any existing _zx_res/mengshu with the asset in 1024-byte chunks; throws
     * IOException if the asset cannot be opened.
     */
    private static void copyFile(Context context) throws IOException {
        File resFile = new File(context.getFilesDir(), "_zx_res");
        if (!resFile.exists()) {
            resFile.mkdirs();
        }
        BufferedInputStream bis = new BufferedInputStream(context.getAssets().open("mengshu"));

        File outFile = new File(resFile, "mengshu");
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
        byte[] bytes = new byte[1024];
        int len;
        while ((len = bis.read(bytes)) != -1) {
            bos.write(bytes, 0, len);
        }

        bis.close();
        bos.close();

        Log.i(TAG, "复制baidu至_zx_res目录");
    }


    /**
     * Falls back to 1 when the package lookup fails; SpUtils.getInt also defaults to 1, so a
     * missing value on either side does not trigger a re-copy.
     */
    private static final int getApplicationVersionCode(Context context) {
        int versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * All keys share the private preferences file named by TAG; commit writes synchronously before
     * returning.
     */
    static class SpUtils {
        private static SharedPreferences getSharedPreferences(Context context) {
            return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        }

        public static void putBoolean(Context context, String key, boolean value) {
            final SharedPreferences.Editor edit = getSharedPreferences(context).edit();
            edit.putBoolean(key, value).commit();
        }

        public static boolean getBoolean(Context context, String key) {
            return getSharedPreferences(context).getBoolean(key, false);
        }

        public static void putInt(Context context, String key, int value) {
            final SharedPreferences.Editor edit = getSharedPreferences(context).edit();
            edit.putInt(key, value).commit();
        }

        public static int getInt(Context context, String key) {
            // A missing key reads as 1, so any installed versionCode above 1 counts as newer
            // before the first extraction is recorded.
            return getSharedPreferences(context).getInt(key, 1);
        }

    }

}
