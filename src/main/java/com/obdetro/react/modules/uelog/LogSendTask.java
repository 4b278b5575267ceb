/*
 * Carries one JSON log string from the React side as a LogRecord; when reset() runs, it parses the
 * content, attaches a package_info object and hands it to the secondary UELogHelper instance. The
 * project id comes from the stored ReactContext, and the version comes from the FenlaTix package
 * loaded for that project, so both fields must be set before the record is processed.
 */
package com.obdetro.react.modules.uelog;

import com.facebook.react.bridge.ReactContext;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.sdk.tool.LogRecord;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class LogSendTask extends LogRecord {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    public String content;
    public ReactContext reactContext;

    /**
     * Leaves the priority to whatever LogRecord's four-argument constructor sets; UELogModule uses
     * this for sendLog and sendLogString.
     */
    public LogSendTask(long time, String threadName, String tag, String message, String content, ReactContext reactContext) {
        super(time, threadName, tag, message);
        this.content = content;
        this.reactContext = reactContext;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Runs the actual send: wraps content with a package_info block and saves it; a null content
     * makes this a no-op.
     */
    @Override
    public void reset() {
        try {
            if (content != null) {
                JSONObject obj = new JSONObject(content);
                JSONObject packageInfo = new JSONObject();
                // A null reactContext throws here, and the catch below drops the record.
                String projectId = reactContext.getProjectId();
                packageInfo.put("project_id", projectId);
                // Loaded packages are keyed by project id plus "_android", so project "home" looks
                // up "home_android"; with none loaded, package_info holds only project_id.
                Package pkg = FenlaTix.getInstance().getLoadedPackage(projectId + "_android");
                if (pkg != null) {
                    packageInfo.put("version", pkg.version);
                }
                obj.put("package_info", packageInfo);
                // Saves through getSecondaryInstance, not the getDefaultInstance accessor that
                // UELogModule.sendLogImmediately flushes.
                UELogHelper.getSecondaryInstance().saveLog(obj);
                // The info line joins the app package name, the message, the inherited source
                // field and the raw content string.
                LogManager.logInfo(
                        "pkg: " + ApplicationUtil.getApplication().getPackageName() + " \\ " + getMessage(), this.source + " " + content);
            }
        } catch (Exception e) {
            // Any failure, including invalid JSON in content, drops the record after logging the
            // exception message.
            LogManager.logError("RNLogTaskInfo", "Exception" + e.getMessage());
        }

    }

    public String getContent() {
        return content;
    }

    /**
     * Used by UELogModule.sendCoreLog, which passes priority 4.
     */
    public LogSendTask(long time, String threadName, String tag, String message, String content, ReactContext reactContext, int priority) {
        super(time, threadName, tag, message, priority);
        this.content = content;
        this.reactContext = reactContext;
    }
}
