/*
 * Binds or unbinds a push alias for this device by posting an AliasBean as JSON to an
 * environment-dependent endpoint. Each call hands a RequestRetryManager a provider that rebuilds
 * the request on demand, reading the current gid every time. Binding and unbinding each keep one
 * manager. A new call cancels that operation's previous manager, and tearing down the bridge
 * cancels both. The shared response policy logs successful bodies and classifies each outcome for
 * the manager.
 */
package com.obdetro.react.modules.alias;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.utils.JsonUtils;
import com.obdetro.react.utils.RequestRetryManager;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.StringUtil;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DeviceBaseInfo extends ReactContextBaseJavaModule {
    private static final String TAG = "DeviceBaseInfo";
    private static final String ALIAS_URL;

    static {
        boolean isProduction = GlobalEnv.isProduct();
        ALIAS_URL = isProduction ? "https://ms.shop-api.example/device-base-info/baseInfo/bind" : "http://ms.shop-dev.example/device-base-info/baseInfo/bind";
    }

    private RequestRetryManager mRequestRetryManager;
    /**
     * 300,000 ms, five minutes, passed to each RequestRetryManager.
     */
    private static final long REQUEST_TIME = 5 * 60 * 1000;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String NEW_UNBIND_URL;

    static {
        boolean isProduction = GlobalEnv.isProduct();
        NEW_UNBIND_URL = isProduction ? "https://ms.shop-api.example/device-base-info/baseInfo/unbind" : "http://ms.shop-dev.example/device-base-info/baseInfo/unbind";
    }

    private RequestRetryManager mUnBindRetryManager;

    /**
     * Returns true for a non-success HTTP status and for a transport failure. Returns false only
     * after a successful response, whose body is read and logged.
     */
    private RequestRetryManager.RetryPolicy mCallBack = new RequestRetryManager.RetryPolicy() {
        @Override
        public boolean onResponse(Call call, Response response) throws IOException {
            if (!response.isSuccessful()) {
                return true;
            }
            try {
                LogManager.logDebug(TAG, "响应code:200 ====== body:" + response.body().string());
            } catch (Exception e) {
                LogManager.logDebug(TAG, "error", e);
            }
            return false;
        }

        @Override
        public boolean onFailure(Call call, IOException e) {
            return true;
        }
    };


    public DeviceBaseInfo(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXDeviceBaseInfoManager";
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (mRequestRetryManager != null) {
            mRequestRetryManager.cancel();
        }
        if (mUnBindRetryManager != null) {
            mUnBindRetryManager.cancel();
        }
    }


    @ReactMethod
    public void setAlias(final String alias) {
        if (TextUtils.isEmpty(alias)) {
            LogManager.logKeyValue(TAG, "alias is empty");
            return;
        }
        // Only one bind is in flight; a newer alias replaces the pending one.
        if (mRequestRetryManager != null) {
            mRequestRetryManager.cancel();
            mRequestRetryManager = null;
        }
        // Captured once, so every request built for this call carries the same requestTime.
        final Date requestDate = new Date();
        mRequestRetryManager = new RequestRetryManager(OkHttpClientProvider.getClient(), REQUEST_TIME, mCallBack, new RequestRetryManager.RequestProvider() {
            @Override
            public Request provideRequest() {
                String gid = GidHelper.getInstance(getReactApplicationContext()).getGid();
                // No request is built until a gid exists; null is returned instead.
                if (StringUtil.nullToEmpty(gid).equals("")) {
                    return null;
                }
                String pid = GlobalEnv.getPid();
                String requestBody = JsonUtils.toJson(new AliasBean(pid, gid, alias, requestDate.getTime()));
                RequestBody body = RequestBody.create(JSON, requestBody);
                LogManager.logDebug(TAG, "请求参数：" + requestBody);
                return new Request.Builder().url(ALIAS_URL).post(body).build();
            }
        });
        mRequestRetryManager.start();
    }


    @ReactMethod
    public void unsetAlias(final String alias) {
        if (TextUtils.isEmpty(alias)) {
            LogManager.logKeyValue(TAG, "alias is empty");
            return;
        }
        unBindNewPush(alias);
    }

    private void unBindNewPush(final String alias) {
        // Only the latest unbind is kept; the field is reassigned just below.
        if (mUnBindRetryManager != null) {
            mUnBindRetryManager.cancel();
        }
        // Fixed at call time, like the bind timestamp, so rebuilt requests share it.
        final long requestTime = System.currentTimeMillis();
        mUnBindRetryManager = new RequestRetryManager(OkHttpClientProvider.getClient(), REQUEST_TIME, mCallBack, new RequestRetryManager.RequestProvider() {
            @Override
            public Request provideRequest() {
                String gid = GidHelper.getInstance(getReactApplicationContext()).getGid();
                if (TextUtils.isEmpty(gid)) {
                    return null;
                }
                String pid = GlobalEnv.getPid();
                String requestBody = JsonUtils.toJson(new AliasBean(pid, gid, alias, requestTime));
                RequestBody body = RequestBody.create(JSON, requestBody);
                LogManager.logDebug(TAG, "请求参数：" + requestBody);
                return new Request.Builder().url(NEW_UNBIND_URL).post(body).build();
            }
        });
        mUnBindRetryManager.start();

    }
}
