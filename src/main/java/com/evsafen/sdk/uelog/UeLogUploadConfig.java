/*
 * Decides at init which log sources still need uploading and saves those decisions in the
 * "uelogCompat" preferences. Each flag starts true and is cleared for good once its data source is
 * missing or empty: the evsafen.db database for both shop flags, the external "uelogs" directory
 * for JS logs, and the "ueLogs" cut-and-roll directory for shop logs. The uploaders start and the
 * pending count is read inside initUploadFlags. disableShopLogId and configCrStrategy do nothing
 * until initUploadFlags has run, and configCrStrategy also needs the cut-and-roll uploader to have
 * started.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsafen.sdk.cutandroll.CRConfigStore;
import com.evsafen.sdk.cutandroll.CRDataManager;
import com.evsafen.sdk.cutandroll.CRErrorLogger;
import com.evsafen.sdk.cutandroll.CRHelper;
import com.evsafen.sdk.cutandroll.LogFileStore;

import java.io.File;

public class UeLogUploadConfig {
    private static SharedPreferences prefs;
    private static boolean needShopLogId;
    private static boolean needUploadShopLog;
    private static boolean needUploadJsLog;
    private static int pendingLogCount;
    private static boolean configChanged;
    private static boolean initialized;
    private static final String KEY_NEED_UPLOAD_SHOP_LOG = "needUploadShopLog";
    private static final String KEY_NEED_UPLOAD_JS_LOG = "needUploadJsLog";
    private static final String KEY_NEED_SHOP_LOG_ID = "needShopLogId";

    public static void initUploadFlags(boolean firstInit) {
        // UELogHelper.state.context must be set before this call.
        Context context = UELogHelper.state.context;
        prefs = context.getSharedPreferences("uelogCompat", Context.MODE_PRIVATE);
        needShopLogId = prefs.getBoolean(KEY_NEED_SHOP_LOG_ID, true);
        needUploadShopLog = prefs.getBoolean(KEY_NEED_UPLOAD_SHOP_LOG, true);
        needUploadJsLog = prefs.getBoolean(KEY_NEED_UPLOAD_JS_LOG, true);
        boolean dirty = false;
        // Without the database there is nothing to upload and no id source, so both shop flags are
        // cleared.
        if (needUploadShopLog && !context.getDatabasePath("evsafen.db").exists()) {
            needShopLogId = false;
            needUploadShopLog = false;
            dirty = true;
        }
        if (needUploadJsLog) {
            File uelogDir = new File(context.getExternalFilesDir(null), "uelogs");
            // A missing directory, a plain file with that name, or an empty directory all count as
            // no JS logs.
            if (!uelogDir.exists() || uelogDir.isFile() || uelogDir.list().length == 0) {
                needUploadJsLog = false;
                dirty = true;
            } else {
                // The JS uploader is started only on the first init, so later calls do not start
                // it again.
                if (firstInit) {
                    UELogJSImpl.getDefaultInstance(context).start();
                }
            }
        }
        // The cut-and-roll uploader runs when either shop flag is still set; initialized records
        // this for configCrStrategy.
        if (needUploadShopLog || needShopLogId) {
            CRDataManager.init(context);
            new CutAndRollUeLogUploader(context).start();
            initialized = true;
            if (needUploadShopLog) {
                File ueLogsDir = LogFileStore.getInstance(context).getDir("ueLogs");
                // A directory with at most one entry counts as empty here; for example, one file
                // clears the flag.
                if (!ueLogsDir.exists() || ueLogsDir.isFile() || ueLogsDir.list().length <= 1) {
                    needUploadShopLog = false;
                    dirty = true;
                }
            }
            if (needShopLogId) {
                // Otherwise pendingLogCount keeps its earlier value, which is 0 when never set.
                pendingLogCount = CRConfigStore.getInstance().getItemId("ueLogs");
            }
        }
        // Writes only when a flag was cleared during this call.
        if (dirty) {
            saveFlags();
        }
        // Set even when nothing was written; it marks that init has run.
        configChanged = true;
    }

    private static void saveFlags() {
        prefs.edit()
                .putBoolean(KEY_NEED_SHOP_LOG_ID, needShopLogId)
                .putBoolean(KEY_NEED_UPLOAD_JS_LOG, needUploadJsLog)
                .putBoolean(KEY_NEED_UPLOAD_SHOP_LOG, needUploadShopLog)
                .apply();
    }

    public static void disableShopLogId() {
        if (!configChanged) {
            return;
        }
        needShopLogId = false;
        // saveFlags writes all three flags, including the ones set during init.
        saveFlags();
    }

    public static int getPendingLogCount() {
        return pendingLogCount;
    }

    public static void configCrStrategy(String crType, int crMaxFileSize) {
        if (!configChanged) {
            return;
        }
        if (!initialized) {
            return;
        }
        // An empty type leaves the current one; matching ignores case, and any other value throws
        // IllegalArgumentException.
        if (!crType.isEmpty()) {
            CRHelper crHelper = CRErrorLogger.getInstance();
            if (crType.equalsIgnoreCase("STRIP")) {
                crHelper.setType(CRHelper.CRType.STRIP);
            } else if (crType.equalsIgnoreCase("SIZE")) {
                crHelper.setType(CRHelper.CRType.SIZE);
            } else {
                throw new IllegalArgumentException("BASE_LOG_CR_TYPE只支持'STRIP','SIZE'，当前传递为:'" + crType + "'");
            }
        }
        // A size of zero or below leaves the current file size unchanged.
        if (crMaxFileSize > 0) {
            CRErrorLogger.getInstance().setFileSize(crMaxFileSize);
        }
    }
}
