/*
 * Holds the app's key-value configuration as one JSONObject, loaded at startup from a saved file
 * (or from a bundled asset on first run) and later replaced by whatever the config server returns.
 * init must run first: it picks the server URL, loads the local copy and starts the server
 * request. When a server response differs from the stored text, writeLocalConfig saves it, swaps
 * the in-memory object and calls every registered listener. The typed getters all go through
 * getValue, which returns the caller's default when nothing is loaded or when the key is missing
 * or of the wrong type.
 */
package com.evsafen.config;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bean.BaseResModel;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.RequestRetryHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCenter {

    /**
     * Called after a new server config has been saved and loaded; readers call the getters again
     * inside it.
     */
    public interface ConfigListener {
        void onConfigChanged();
    }

    private static final String TAG = "ConfigCenter";
    private static final String ENCODING = "UTF-8";
    private String serverUrl;
    /**
     * Guarded by listenersLock; because this is a HashSet, adding the same listener twice
     * registers it once.
     */
    private HashSet<ConfigListener> listeners = new HashSet<>();
    private JSONObject localConfig;
    private File localConfigFile;
    /**
     * Raw text behind localConfig; requestServerConfig compares new data against it so that an
     * unchanged config is not rewritten.
     */
    private String localConfigText;
    private final Object listenersLock = new Object();
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile ConfigCenter instance;

    private ConfigCenter() {
    }

    /**
     * Posts pid, vid and gid as a JSON body to serverUrl through RequestRetryHandler; the callback
     * below runs when the call fails or returns, and only a non-empty, changed config reaches
     * writeLocalConfig. A JSONException while building the params is only logged, so the request
     * is still sent with whichever fields were put.
     */
    private void requestServerConfig(final Context context, long requestRetryTime) {
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("pid", GlobalEnv.getPid());
            requestParams.put("vid", GlobalEnv.getVid());
            requestParams.put("gid", GidHelper.getInstance(context).getGid());
        } catch (JSONException e) {
            LogManager.logDebug(TAG, "requestServerConfig param exception msg:" + e.getMessage());
        }

        OkHttpClient client = OkHttpClientProvider.getClient();
        Request.Builder builder = new Request.Builder();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestParams.toString());
        Request request = builder.url(serverUrl).post(requestBody).build();
        RequestRetryHandler requestRetryHandler = new RequestRetryHandler(client, request, requestRetryTime, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.logKeyValue(TAG, "requestServerConfig onFailure,msg:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    LogManager.logKeyValue(TAG, "requestServerConfig onResponse response.isSuccessful() false");
                    return;
                }
                // Read as UTF-8 text, then parsed with Jackson into BaseResModel so that the
                // payload's data field can be checked for null or emptiness.
                String rawJson = response.body().source().readString(Charset.forName(ENCODING));
                ObjectMapper objectMapper = new ObjectMapper();

                BaseResModel baseResModel = objectMapper.readValue(rawJson, new TypeReference<BaseResModel<Map>>() {
                });
                if (baseResModel.data == null || ((Map) baseResModel.data).isEmpty()) {
                    LogManager.logDebug(TAG, String.format("cant get config for app with pid:%s vid:%s ", GlobalEnv.getPid(), GlobalEnv.getVid()));
                    return;
                }
                // data is serialized back to text with Jackson and re-parsed as an org.json
                // JSONObject, the type the getters work on.
                String data = objectMapper.writeValueAsString(baseResModel.data);

                JSONObject newConfig = null;
                try {
                    newConfig = new JSONObject(data);
                } catch (JSONException e) {
                    LogManager.logKeyValue(TAG, "Cannot parse json: " + data);
                    return;
                }
                // Compared with newConfig.toString(), the form writeLocalConfig stores; text
                // loaded from the asset is kept exactly as read, so it matches only if it is in
                // that same form.
                if (localConfigText != null && localConfigText.equals(newConfig.toString())) {
                    LogManager.logDebug(TAG, "服务端配置和本地配置相同");
                    return;
                }
                writeLocalConfig(context, newConfig.toString());
            }
        });
        requestRetryHandler.start();
    }

    public static ConfigCenter getInstance() {
        if (instance == null) {
            synchronized (ConfigCenter.class) {
                if (instance == null) {
                    instance = new ConfigCenter();
                }
            }
        }
        return instance;
    }

    /**
     * The cache-directory copy is deleted and the files-directory copy is used instead; the asset
     * is read only when no saved file exists. Local loading finishes before the server request
     * starts, so the getters return stored values right after init.
     */
    public void init(Context context, long repeatRequestTime) {
        serverUrl = GlobalEnv.isProduct() ? "https://config.prod-service.example/app/configs/getConfig" : "http://config.test-service.example/app/configs/getConfig";
        File tmpFile = new File(context.getCacheDir(), "config_center.json");
        if (tmpFile.isFile()) {
            tmpFile.delete();
        }
        localConfigFile = new File(context.getFilesDir(), "config_center.json");
        if (!localConfigFile.exists()) {
            loadAssetConfig(context, "config_center.json");
        } else {
            loadLocalConfig(context);
        }
        requestServerConfig(context, repeatRequestTime);
    }

    public void addListener(ConfigListener listener) {
        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConfigListener listener) {
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs on whichever thread calls writeLocalConfig, which is the response callback's thread,
     * while holding listenersLock.
     */
    private void notifyListeners() {
        synchronized (listenersLock) {
            for (Iterator<ConfigListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                iterator.next().onConfigChanged();
            }
        }
    }

    /**
     * Maps clazz to the matching JSONObject getter. A missing key, or a value that cannot be read
     * as that type, throws JSONException and yields defaultVal; for example, getInt("x", 3) on
     * {"x":"abc"} returns 3. Types outside this list throw IllegalArgumentException, which is not
     * caught.
     */
    private <T> T getValue(String key, Class<T> clazz, T defaultVal) {
        T returnValue = null;
        // Nothing is loaded yet: either init has not run, or the local text failed to parse.
        if (localConfig == null) {
            return defaultVal;
        }

        try {
            if (clazz == Boolean.class || clazz == boolean.class) {
                returnValue = (T) (Boolean) (localConfig.getBoolean(key));
            } else if (clazz == Integer.class || clazz == int.class) {
                returnValue = (T) (Integer) (localConfig.getInt(key));
            } else if (clazz == Long.class || clazz == long.class) {
                returnValue = (T) (Long) (localConfig.getLong(key));
            } else if (clazz == String.class) {
                returnValue = (T) localConfig.getString(key);
            } else if (clazz == Double.class || clazz == double.class) {
                returnValue = (T) (Double) localConfig.getDouble(key);
            } else if (clazz == JSONObject.class) {
                returnValue = (T) localConfig.getJSONObject(key);
            } else if (clazz == JSONArray.class) {
                returnValue = (T) localConfig.getJSONArray(key);
            } else {
                throw new IllegalArgumentException("ConfigCenter 不支持类型:" + clazz.toString());
            }
        } catch (JSONException e) {
            returnValue = defaultVal;
        }
        return returnValue;
    }

    /**
     * The file is written before memory is changed, so an IOException leaves localConfig and
     * localConfigText as they were, and no listener is called.
     */
    private void writeLocalConfig(Context context, String data) {
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(localConfigFile));
            sink.writeString(data, Charset.forName(ENCODING));
            sink.flush();
            LogManager.logDebug(TAG, "配置写入成功:" + data);

            try {
                // The in-memory object and its text are replaced together, and listeners run only
                // after both are set.
                localConfig = new JSONObject(data);
                localConfigText = data;
                notifyListeners();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("native_key", TAG);
                jsonObject.put("native_value", localConfig);
                LogManager.logJson(jsonObject);
            } catch (JSONException e2) {
                LogManager.logKeyValue(TAG, "updateLocalConfig 解析json报错,msg:" + e2.getMessage());
            }
        } catch (IOException e) {
            LogManager.logKeyValue(TAG, "updateLocalConfig 更新本地配置报错,msg:" + e.getMessage());
        } finally {
            FileUtil.closeQuietly(sink);
        }
    }

    /**
     * Reads the saved copy; readLocalConfig closes the source.
     */
    private void loadLocalConfig(Context context) {
        BufferedSource source;
        try {
            source = Okio.buffer(Okio.source(localConfigFile));
            readLocalConfig(context, source);
        } catch (FileNotFoundException e) {
            LogManager.logKeyValue(TAG, "读取本地配置错误,msg:" + e.getMessage());
        }
    }

    private void loadAssetConfig(Context context, String fileName) {
        try {
            BufferedSource source = Okio.buffer(Okio.source(context.getAssets()
                    .open(fileName)));
            readLocalConfig(context, source);
        } catch (IOException e) {
            LogManager.logKeyValue(TAG, "读取本地配置错误,msg:" + e.getMessage());
        }
    }

    /**
     * Stores the text even if parsing then fails, so localConfig can stay null while
     * localConfigText is set.
     */
    private void readLocalConfig(Context context, BufferedSource source) {
        try {
            localConfigText = source.readString(Charset.forName(ENCODING));
            try {
                localConfig = new JSONObject(localConfigText);
            } catch (JSONException e) {
                LogManager.logKeyValue(TAG, "解析本地配置错误,msg:" + e.getMessage());
            }
        } catch (IOException e) {
            LogManager.logKeyValue(TAG, "读取本地配置错误,msg:" + e.getMessage());
        } finally {
            FileUtil.closeQuietly(source);
        }
    }

    public String getString(String key, String defaultVal) {
        return getValue(key, String.class, defaultVal);
    }

    public int getInt(String key, int defaultVal) {
        return getValue(key, Integer.class, defaultVal);
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        return getValue(key, Boolean.class, defaultVal);
    }

    public double getDouble(String key, double defaultVal) {
        return getValue(key, Double.class, defaultVal);
    }

    public long getLong(String key, long defaultVal) {
        return getValue(key, Long.class, defaultVal);
    }

    public JSONObject getJSONObject(String key) {
        return getValue(key, JSONObject.class, null);
    }

    /**
     * Same single-key lookup as getJSONObject.
     */
    public JSONObject getNestedJSONObject(String key) {
        return getValue(key, JSONObject.class, null);
    }

    public JSONArray getJSONArray(String key) {
        return getValue(key, JSONArray.class, null);
    }

    /**
     * Returns the held object itself, which is null until a config loads; writeLocalConfig
     * replaces this object rather than changing it.
     */
    public JSONObject getLocalConfig() {
        return localConfig;
    }

}
