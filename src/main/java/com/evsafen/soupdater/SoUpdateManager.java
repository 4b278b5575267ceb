/*
 * Decides at startup whether to load a downloaded native library, and checks a remote service for
 * a newer one. The persisted state is a LocalSoUpdateInfo holding a vid and an MD5 checksum,
 * stored as encrypted JSON in the default SharedPreferences. Both loadSo and checkSoUpdate read
 * that state. checkSoUpdate picks a baseline vid and asks SoVersionChecker for a newer version; on
 * success, downloadSo saves the file as so_file.so and only then records its vid and checksum. A
 * later loadSo loads that file only if its vid exceeds INNER_SO_VID and its MD5 matches the stored
 * checksum.
 */
package com.evsafen.soupdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.soupdate.model.LocalSoUpdateInfo;
import com.evsafen.soupdate.model.SoUpdateParam;
import com.evsafen.soupdate.model.SoUpdateResult;

import java.io.File;
import java.io.IOException;

public class SoUpdateManager {
    public static final String SO_FILE_NAME = "so_file.so";

    public static final String SO_UPDATE_INFO_TAG = "so_update_info";
    private static final int INNER_SO_VID = 8010032;

    /**
     * JSON of the info loadSo settled on: either the loaded file's info, or INNER_SO_VID with an
     * empty checksum.
     */
    private static String loadedSoInfo;// 已经load的so信息

    /**
     * True only when so_file.so exists and its MD5 matches the stored checksum; the vid is not
     * compared here.
     */
    private static boolean isLocalSoValid(Context context, LocalSoUpdateInfo currentSoInfo) {
        // 先存在再校验
        File soFile = new File(context.getFilesDir(), SO_FILE_NAME);
        if (soFile.exists() && Md5Utils.verifyMd5(currentSoInfo.checksum, soFile)) {
            return true;
        }
        return false;
    }

    public static boolean loadSo(Context context) {
        LogManager.logInfo(SO_UPDATE_INFO_TAG, "load so start");
        boolean loadNewSo = false;

        // 读取本地so包信息
        LocalSoUpdateInfo currentSoInfo = readLocalInfo(context);

        // 如果本地so比内置so新,则尝试加载
        // files目录如果存在so包则md5校验正确再进行load
        if (currentSoInfo != null && INNER_SO_VID < currentSoInfo.vid
                && !TextUtils.isEmpty(currentSoInfo.checksum )) {
            // Reached only when stored info exists, has a non-empty checksum, and has a vid above
            // INNER_SO_VID; for example, a stored vid of 8010031 goes straight to the built-in
            // fallback.
            File soFile = new File(context.getFilesDir(), SO_FILE_NAME);

            if (soFile.exists() && Md5Utils.verifyMd5(currentSoInfo.checksum, soFile)) {
                // If the file is missing or its MD5 check fails, nothing is loaded here and the
                // built-in info is recorded below instead.
                System.load(soFile.getAbsolutePath());
                loadedSoInfo = JsonUtils.toJson(currentSoInfo);
                loadNewSo = true;
                LogManager.logInfo(SO_UPDATE_INFO_TAG, "loadSo new so: " + loadedSoInfo);
                UELogHelper.getDefaultInstance(context).saveNativeKeyValue(SO_UPDATE_INFO_TAG,
                        "load so:" + loadedSoInfo);
            }
        }

        // 记录内置so信息
        if (!loadNewSo) {
            // No library is loaded on this path; only the built-in vid is recorded for
            // getLoadedSoInfo.
            currentSoInfo = new LocalSoUpdateInfo();
            currentSoInfo.vid = INNER_SO_VID;
            currentSoInfo.checksum = "";
            loadedSoInfo = JsonUtils.toJson(currentSoInfo);
        }

        return loadNewSo;
    }

    public static void checkSoUpdate(final Context context) {
        LogManager.logInfo(SO_UPDATE_INFO_TAG, "start check so update");

        // 读取本地so包信息
        LocalSoUpdateInfo currentSoInfo = readLocalInfo(context);
        LogManager.logInfo(SO_UPDATE_INFO_TAG, "local info:" + JsonUtils.toJson(currentSoInfo));

        LogManager.logDebug(SO_UPDATE_INFO_TAG, "INNER_SO_VID:" + INNER_SO_VID);
        // 内置so比本地的so包新时，用内置的so来检查
        boolean innerSoHigher = !(currentSoInfo != null && isLocalSoValid(context, currentSoInfo) && INNER_SO_VID < currentSoInfo.vid);
        LogManager.logDebug(SO_UPDATE_INFO_TAG, "innerSoHigher:" + innerSoHigher);

        // The stored vid is sent only when the file exists, its MD5 matches, and its vid is above
        // INNER_SO_VID. Otherwise INNER_SO_VID is sent; for example, a stored vid of 8010031, or a
        // file with a bad checksum, both send 8010032.
        final SoUpdateParam param = new SoUpdateParam(innerSoHigher == true ? INNER_SO_VID : currentSoInfo.vid );
        LogManager.logInfo(SO_UPDATE_INFO_TAG, "start check param:" + JsonUtils.toJson(param));
        // Both callbacks arrive on OkHttp's callback thread, so downloadSo starts from there.
        new SoVersionChecker().checkVersion(param, new SoVersionChecker.VersionCheckListener() {
            @Override
            public void onSuccess(final SoUpdateResult.SoInfo soInfo) {
                LogManager.logInfo(SO_UPDATE_INFO_TAG, "checkUpdate onSuccess " + JsonUtils.toJson(soInfo));
                // 下载so包
                downloadSo(context, soInfo, param);
            }

            @Override
            public void onFailure(SoUpdateResult soUpdateResult) {
                LogManager.logInfo(SO_UPDATE_INFO_TAG, "checkUpdate onFailure");
            }
        });
    }

    private static void downloadSo(final Context context, final SoUpdateResult.SoInfo soInfo, final SoUpdateParam param) {
        if (soInfo == null) {
            return;
        }
        // Nothing is downloaded for a missing result, an empty URL, or a server vid not strictly
        // above the vid that was sent, so an equal version never triggers a download.
        if (soInfo.vid <= param.vid || TextUtils.isEmpty(soInfo.updateUrl)) {
            return;
        }

        LogManager.logInfo(SO_UPDATE_INFO_TAG, "start download " + soInfo.updateUrl);
        SoDownloader soDownloader = new SoDownloader(ApplicationUtil.getApplication());
        soDownloader.download(soInfo.updateUrl, SO_FILE_NAME, new SoDownloader.DownloadListener() {
            @Override
            public void onDownloaded(File soFile) {
                LogManager.logInfo(SO_UPDATE_INFO_TAG, "onDownloadSuccess " + soFile.getPath());

                // 记录信息
                LocalSoUpdateInfo info = new LocalSoUpdateInfo();
                info.checksum = soInfo.checksum;
                info.vid = soInfo.vid;

                saveLocalInfo(context, info);
            }
        });
    }

    private static LocalSoUpdateInfo readLocalInfo(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent or empty value means no download has been recorded yet, and the method returns
        // null.
        String infoString = sp.getString("LocalSoUpdateInfoKey", "");

        if (TextUtils.isEmpty(infoString)) {
            return null;
        }
        ObjectMapper mapper = JsonMapperHolder.getMapper();
        LocalSoUpdateInfo result = null;
        try {
            // The stored string is decrypted before Jackson parses it; an IOException is logged
            // and gives null.
            infoString = EncryptionHelper.getInstance(context).decrypt(infoString);
            result = mapper.readValue(infoString, LocalSoUpdateInfo.class);
        } catch (IOException e) {
            LogManager.logError(SO_UPDATE_INFO_TAG, "IOException", e);
            return null;
        }
        return result;
    }

    /**
     * Null until loadSo has run in this process.
     */
    public static String getLoadedSoInfo() {
        return loadedSoInfo;
    }

    private static void saveLocalInfo(Context context, LocalSoUpdateInfo info) {
        if (info == null) {
            return;
        }

        try {
            ObjectMapper mapper = JsonMapperHolder.getMapper();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            String json = mapper.writeValueAsString(info);
            String d = EncryptionHelper.getInstance(context).encrypt(json);
            editor.putString("LocalSoUpdateInfoKey", d);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();

            LogManager.logInfo(SO_UPDATE_INFO_TAG, "updateLocalInfo " + JsonUtils.toJson(info));
        } catch (JsonProcessingException ignored) {
            LogManager.logError("", "", ignored);
        }
    }
}
