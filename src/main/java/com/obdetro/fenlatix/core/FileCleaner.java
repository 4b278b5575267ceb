package com.obdetro.fenlatix.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Md5Utils;

import java.io.File;

/**
 * File helpers of the package store: context and assets, md5, resource keys, logged renames and
 * deletes, and the update mode that decides which package update types are accepted.
 */
class FileCleaner {
    static final String MODE_RELEASE = "release";
    static final String MODE_BETA = "beta";
    static final String MODE_DEV = "dev";

    private static Context context;

    static void init(Context ctx) {
        // Keeps the application context, so this static field never holds an Activity.
        context = ctx.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    static AssetManager getAssetManager() {
        // init must have run first, otherwise context is null.
        return context.getAssets();
    }

    static String getMd5(File file) {
        return Md5Utils.fileMd5(file);
    }

    /**
     * "https://host/a/b.js?x=1" gives "host/a/b.js": resources are keyed without scheme, query and
     * fragment (see PreviewBundleLoader).
     */
    static String getNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        // Without "//" the whole string is kept.
        int start = url.indexOf("//");
        String name = start < 0 ? url : url.substring(start + 2);
        int end = name.length();
        int q = name.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = name.indexOf('#');
        // A fragment before the query also cuts: "host/p#f?q" gives "host/p".
        if (h >= 0 && h < end) {
            end = h;
        }
        return name.substring(0, end);
    }

    static String toResourceKey(String url) {
        String key = getNameFromUrl(url);
        return TextUtils.isEmpty(key) ? null : key;
    }

    static boolean rename(File from, File to, String errorMessage) {
        // renameTo reports failure by returning false, not by throwing.
        boolean ok = from.renameTo(to);
        if (!ok) {
            QpLog.logError(FenlaTix.TAG, errorMessage);
        }
        return ok;
    }

    /** Deletes a file or a whole directory. */
    static boolean delete(File file, String errorMessage) {
        FileUtil.deleteRecursively(file);
        // Success is judged by the file being gone afterwards.
        boolean ok = !file.exists();
        if (!ok) {
            QpLog.logError(FenlaTix.TAG, errorMessage);
        }
        return ok;
    }

    static boolean deleteFile(File file, String errorMessage) {
        // A file that does not exist counts as deleted.
        boolean ok = !file.exists() || file.delete();
        if (!ok) {
            QpLog.logError(FenlaTix.TAG, errorMessage);
        }
        return ok;
    }

    static String currentMode() {
        // Dev is checked first, so it wins over beta.
        if (GlobalEnv.isDev()) {
            return MODE_DEV;
        }
        return GlobalEnv.isBeta() ? MODE_BETA : MODE_RELEASE;
    }

    static int modeLevel(String mode) {
        if (MODE_DEV.equals(mode)) {
            // Dev 3, beta 2; release and any other value, including null, 1.
            return 3;
        }
        return MODE_BETA.equals(mode) ? 2 : 1;
    }
}
