/*
 * Queries the update service for a newer library version and reports the outcome through
 * VersionCheckListener. checkVersion fills a SoUpdateParam's pid, vid and gid into the production
 * or test URL chosen by GlobalEnv, then enqueues an asynchronous GET. handleResponse parses the
 * body as a SoUpdateResult and calls onSuccess with its data only when ret is true and status is
 * 0. Every other outcome ends in onFailure: with the parsed result when the service reported an
 * error, and with null otherwise.
 */
package com.evsafen.soupdater;

import static com.evsafen.soupdater.SoUpdateManager.SO_UPDATE_INFO_TAG;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.soupdate.model.SoUpdateParam;
import com.evsafen.soupdate.model.SoUpdateResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SoVersionChecker {
    private static final String VERSION_CHECK_URL_PRODUCT =
            "https://ms.update-service.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";

    private static final String VERSION_CHECK_URL_TEST =
            "http://ms.update-test.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";

    private static final OkHttpClient httpClient = OkHttpClientProvider.getClient();

    public void checkVersion(SoUpdateParam soUpdateParam, final VersionCheckListener listener) {
        // A null parameter returns without ever calling the listener.
        if (soUpdateParam == null) {
            return;
        }

        // Each value is inserted with %s, so a null pid or gid appears in the query as the text
        // null.
        String url = String.format(versionCheckUrl(), soUpdateParam.pid, soUpdateParam.vid, soUpdateParam.gid);

        Request request = new Request.Builder().url(url).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, listener);
            }
        });
    }

    private void handleResponse(Response response, VersionCheckListener listener) throws IOException {
        if (!response.isSuccessful()) {
            if (listener != null) {
                listener.onFailure(null);
            }
            return;
        }

        ResponseBody body = response.body();
        // Reads the entire body into memory before any parsing starts.
        String bodyString = body.string();
        try {
            ObjectMapper mapper = JsonMapperHolder.getMapper();
            SoUpdateResult soUpdateResult = mapper.readValue(bodyString, SoUpdateResult.class);
            // onSuccess may receive a null data field; downloadSo checks for that and returns
            // early.
            if (soUpdateResult.ret && soUpdateResult.status == 0) {
                if (listener != null) {
                    listener.onSuccess(soUpdateResult.data);
                }
            } else {
                // A service-reported error goes to both the UE log and LogManager with its status
                // and message; an absent message is written as empty.
                UELogHelper.getDefaultInstance(ApplicationUtil.getApplication())
                        .saveNativeKeyValue(SO_UPDATE_INFO_TAG, String.format("升级接口错误 错误码:%s msg:%s", soUpdateResult.status, soUpdateResult.msg != null ? soUpdateResult.msg : ""));

                LogManager.logError(SO_UPDATE_INFO_TAG, String.format("升级接口错误 错误码:%s msg:%s", soUpdateResult.status, soUpdateResult.msg != null ? soUpdateResult.msg : ""));
                if (listener != null) {
                    listener.onFailure(soUpdateResult);
                }
            }
        } catch (Exception e) {
            // Parse failures and any other exception, including one thrown by the listener's
            // onSuccess, end in onFailure(null).
            UELogHelper.getDefaultInstance(ApplicationUtil.getApplication()).saveRnxMessage(SO_UPDATE_INFO_TAG + ":onResponse" + e.toString());

            LogManager.logError(SO_UPDATE_INFO_TAG, "onResponse: ", e);
            if (listener != null) {
                listener.onFailure(null);
                return;
            }
        }
        finally {
            // Closes the response on every path that enters the try block.
            response.close();
        }
    }

    public interface VersionCheckListener {
        void onSuccess(SoUpdateResult.SoInfo soUpdateInfo);

        void onFailure(SoUpdateResult soUpdateResult);
    }

    /**
     * The URL is chosen on each call, so a change reported by GlobalEnv applies to the next check.
     */
    private String versionCheckUrl() {
        return GlobalEnv.isProduct() ? VERSION_CHECK_URL_PRODUCT : VERSION_CHECK_URL_TEST;
    }
}
