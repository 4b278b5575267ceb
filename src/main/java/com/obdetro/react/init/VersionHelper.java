/*
 * Decides whether a project runs on the RN30 or the RN63 runtime. Production builds, and any
 * environment other than DEV or BETA, take the answer from FenlaTix. DEV and BETA download
 * project.json from the local dev server or from the beta bundle host and read rnx.runtimeVersion
 * from it. The download is a synchronous OkHttp call, so in those environments resolveVersion
 * blocks the calling thread on network I/O.
 */
package com.obdetro.react.init;

import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RNX版本
 * {@link RNVersion.Version}
 */
public class VersionHelper {

    private static final String TAG = "RNXVersionHelper";

    private final static String devProjectUrl = "http://%s:%s/project.json";
    /**
     * Filled with the project id first and the beta branch second.
     */
    private final static String betaProjectUrl = "http://bundles.example/rnx_bundle/packages/%s_android_beta_%s/project.json";

    public RNVersion.Version resolveVersion(String projectId) {
        // Production builds always take the version from FenlaTix and never touch the network.
        if(GlobalEnv.isProduct()) {
            return FenlaTix.getInstance().getRnVersion(projectId);
        }

        // DEV and BETA both need these settings, so null is a hard error here.
        RNXDeveloperSettings setting = RNXDevSettingImpl.get(ApplicationUtil.getContext(), projectId);

        if (setting == null) {
            throw new IllegalStateException("无法获取 ip & port，请「JS加载环境」的配置");
        }

        switch (setting.getEnv()) {
            case DEV:
                // Used only to label connection error messages.
                String host = setting.getHost() + ":" + setting.getPort();
                return fetchVersion(projectId, host, String.format(devProjectUrl, setting.getHost(), setting.getPort()));
            case BETA:
                return fetchVersion(projectId, "bundles.example", String.format(betaProjectUrl, projectId, setting.getBetaBranch()));
            // Other environments fall back to FenlaTix, as production does.
            default:
                return FenlaTix.getInstance().getRnVersion(projectId);
        }
    }

    /**
     * Returns RN30 on a 404 or when no RN63 marker is found. Throws IllegalStateException on other
     * HTTP failures, I/O errors and invalid JSON.
     */
    private RNVersion.Version fetchVersion(String projectId, String host, String url) {

        String projectJsonContent;

        try {
            Response response = OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url).build())
                .execute();

            // A 404 is checked before isSuccessful, so a missing project.json resolves to RN30
            // instead of an error.
            if (response.code() == 404) {
                LogManager.logDebug(TAG, projectId + " use RN30: " + "Http code 404");
                return RNVersion.Version.RN30;
            }

            if (!response.isSuccessful()) {
                throw new IllegalStateException(
                    String.format("连接到 %s 失败，请检查网络和「JS加载方式」配置： Http Status %s %s", host, response.code(),
                        response.message()));
            }

            projectJsonContent = response.body().string();

        } catch (IOException e) {
            throw new IllegalStateException(
                String.format("无法连接到 %s，请检查网络和「JS加载方式」配置： %s", host, e.getMessage()));
        }

        JSONObject projectJson;

        try {
            projectJson = new JSONObject(projectJsonContent);
        } catch (JSONException e) {
            throw new IllegalStateException("解析 project.json 文件错误: " + e.getMessage());
        }

        // rnx.runtimeVersion 为 0.63 时判断为 RN63，否则为 RN30
        try {
            // The match is exact, so "0.63.4" falls through to RN30. A non-object rnx value or a
            // missing runtimeVersion throws, is swallowed below, and also gives RN30.
            if (projectJson.has("rnx") && "0.63".equals(projectJson.getJSONObject("rnx").getString("runtimeVersion"))) {
                LogManager.logDebug(TAG, projectId + " use RN63: " + "Read from project.json");
                return RNVersion.Version.RN63;
            }
        } catch (Exception ignore) {
        }

        LogManager.logDebug(TAG, projectId + " use RN30: " + "Default");
        return RNVersion.Version.RN30;
    }
}
