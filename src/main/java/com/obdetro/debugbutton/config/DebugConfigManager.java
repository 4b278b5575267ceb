/*
 * Keeps one process-wide registry of parsed debug configurations per project and the build type
 * selected for each, persisted in a private app directory. init must run first: it sets the cache
 * directory and restores the selection map that loading and saving read. loadConfig can serve a
 * cached copy of the last downloaded JSON, then always fetches the JSON over HTTP, caches it,
 * reparses it and merges the custom build types stored by saveCustomConfig. Results reach
 * ConfigLoadCallback listeners on the calling thread or on OkHttp's callback thread.
 */
package com.obdetro.debugbutton.config;

import android.app.Application;
import android.content.Context;

import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DebugConfigManager {

    private static final String DIR_NAME = "debug_button_wizard";
    /**
     * Created eagerly at class load, but unusable until init supplies the cache directory.
     */
    private static DebugConfigManager INSTANCE = new DebugConfigManager();

    /**
     * Per project, name_buildIn holds the raw downloaded JSON text and name_custom holds the
     * Java-serialized custom build types.
     */
    private static final String SUFFIX_BUILD_IN = "_buildIn";
    private static final String SUFFIX_CUSTOM = "_custom";
    /**
     * Holds one serialized map from project name to selected build type for all projects.
     */
    private static final String CURRENT_BUILD_TYPE_FILE_NAME = "buttonwizard_currentBuildTYpe";

    /**
     * Tried in index order by loadConfigFromUrl; each pattern is formatted with the project name
     * in both placeholders.
     */
    private static final String[] CONFIG_URLS = {"http://config-host.example/fe-conf/%s-config/raw/config/%s?private_token=YOUR_PRIVATE_TOKEN"};

    /**
     *key:项目名
     */
    private Map<String, ConfigModel> mConfigModels;
    /**
     * key:项目名
     */
    private Map<String, String> mCurrentBuildTypes;

    /**
     * Short timeouts make an unreachable host reach the failure path, and the next URL, within
     * seconds.
     */
    private final OkHttpClient mClient;

    private File mCacheDir;

    private DebugConfigManager() {
        mConfigModels = new HashMap<>();
        mClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    public static DebugConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * A missing file starts an empty selection map; an unreadable file is deleted so the next
     * start does not fail on it again, while an unknown class keeps the file.
     */
    private void loadCurrentBuildType() {

        File file = new File(mCacheDir.getPath() + "/" + CURRENT_BUILD_TYPE_FILE_NAME);
        if(!file.exists()) {
            mCurrentBuildTypes = new HashMap<>();
            return;
        }
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(new FileInputStream(file));
            mCurrentBuildTypes = (Map<String, String>) objectInputStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            mCurrentBuildTypes = new HashMap<>();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            mCurrentBuildTypes = new HashMap<>();
        }finally {
            if(objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the live map, so edits made through it are what saveCurrentBuildType writes.
     */
    public Map<String, String> getCurrentBuildTypes() {
        return mCurrentBuildTypes;
    }

    /**
     * Overwrites the whole selection file; on a write error the file is deleted so
     * loadCurrentBuildType starts from an empty map instead of a partial stream.
     */
    public void saveCurrentBuildType() {
        File file = new File(mCacheDir.getPath() + "/" + CURRENT_BUILD_TYPE_FILE_NAME);
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            objectOutputStream.writeObject(mCurrentBuildTypes);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }finally {
            if(objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Merges saved custom build types into the model already stored for projectName, so it must
     * run after that model is put in mConfigModels; returns false when there is no file or it
     * cannot be read.
     */
    private boolean loadCustomConfig(final String projectName) {
        final File customFile = new File(getConfigFilePath(projectName, false));
        if(!customFile.exists()) {
            return false;
        }

        ObjectInputStream objectInputStream = null;
        try{
            objectInputStream = new ObjectInputStream(new FileInputStream(customFile));
            Map<String, Map<String, String>> customConfig = (Map<String, Map<String, String>>) objectInputStream.readObject();
            // With no model for the project the merge is skipped but true is still returned.
            ConfigParser.mergeBuildTypeValues(mConfigModels.get(projectName), customConfig);
        } catch (IOException e) {
            e.printStackTrace();
            customFile.delete();
            return false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }finally {
            if(objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Must be called before any load or save, since every file path and the selection map depend
     * on it.
     */
    public void init(Application application) {
        mCacheDir = application.getDir(DIR_NAME, Context.MODE_PRIVATE);
        loadCurrentBuildType();
    }

    public Map<String, ConfigModel> getConfigModels() {
        return mConfigModels;
    }

    /**
     * Starts with the first URL; network 0 serves a cached copy first, any other value waits for
     * the download.
     */
    public void loadConfig(final String projectName, final int network, final ConfigLoadCallback... configLoadCallbacks) {
        this.loadConfigFromUrl(projectName, network, 0, configLoadCallbacks);
    }

    public void loadConfigFromUrl(final String projectName, final int network, final int urlIndex, final ConfigLoadCallback... configLoadCallbacks) {
        boolean useLocal = false;
        if(network == 0) { // 优先从本地加载
           useLocal = this.loadBuildInConfig(projectName);
        }
        String selectedBuildType = mCurrentBuildTypes.get(projectName);
        // A project with no selection defaults to dev; this stays in memory until
        // saveCurrentBuildType is called.
        if(selectedBuildType == null || selectedBuildType.length() == 0) {
            mCurrentBuildTypes.put(projectName, ConfigParser.BUILD_TYPE_DEV);
        }
        // With a cached copy, custom types are merged and listeners told of success now, on the
        // calling thread; the download below still refreshes the cache and model, but its outcome
        // is not reported again.
        if(useLocal) {
            this.loadCustomConfig(projectName);
            this.notifySuccess(projectName, configLoadCallbacks);
        }

        // 下载配置文件
        String url = String.format(CONFIG_URLS[urlIndex], projectName, projectName);
        Request request = new Request.Builder().url(url).build();
        // Captured so the callback knows whether listeners were already notified.
        final boolean finalUseLocal = useLocal;
        // The callback runs on an OkHttp background thread, so the model updates and listener
        // calls below happen there.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.logError("DebugButton", String.format("Download fail:%s, load from local", e.getMessage()));
                if(finalUseLocal) {
                    return;
                }
                // With a single URL, index 0 gives 0 + 1 >= 1, so the first failure is reported;
                // more URLs would make each failure retry the next index.
                if(urlIndex + 1 >= CONFIG_URLS.length) {
                    notifyFailure(configLoadCallbacks, e.getMessage());
                } else {
                    loadConfigFromUrl(projectName, network, urlIndex+1, configLoadCallbacks);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 配置下载成功，生成配置model，存储
                if(response.isSuccessful()) {
                    // Read fully as text because the same string is both parsed and cached.
                    String content = response.body().string();
                    ConfigModel configModel;
                    try {
                        configModel = ConfigParser.fromString(content);
                        // Written only after a successful parse, so an invalid download never
                        // replaces the cached copy.
                        writeBuildInConfig(projectName, content);
                        // Replaces any earlier model, dropping custom types merged into it, which
                        // loadCustomConfig then adds back.
                        mConfigModels.put(projectName, configModel);
                        loadCustomConfig(projectName);
                        if(!finalUseLocal) {
                            notifySuccess(projectName, configLoadCallbacks);
                        }
                    } catch (ConfigLoadingException e) {
                        e.printStackTrace();
                        // A bad download after a cached success is only logged, leaving the cached
                        // model in place.
                        if(!finalUseLocal) {
                            notifyFailure(configLoadCallbacks, e.getMessage());
                        }
                    }

                } else {
                    // An HTTP error status follows the same fallback rules as a network failure,
                    // with the status code as the failure message.
                    LogManager.logError("DebugButton", String.format("Download fail:%s, load from local", response.code()));
                    if(finalUseLocal) {
                        return;
                    }
                    if(urlIndex + 1 >= CONFIG_URLS.length) {
                        notifyFailure(configLoadCallbacks, String.valueOf(response.code()));
                    } else {
                        loadConfigFromUrl(projectName, network, urlIndex+1, configLoadCallbacks);
                    }
                }
            }
        });
    }

    private void notifySuccess(String projectName, ConfigLoadCallback[] configLoadCallbacks) {
        // A null array and null entries are skipped.
        if(configLoadCallbacks != null && configLoadCallbacks.length != 0) {
            for (ConfigLoadCallback callback : configLoadCallbacks) {
                if(callback != null) {
                    callback.onSuccess();
                }
            }
        }
    }

    private void notifyFailure(ConfigLoadCallback[] configLoadCallbacks, String message) {
        if(configLoadCallbacks != null && configLoadCallbacks.length != 0) {
            for (ConfigLoadCallback callback : configLoadCallbacks) {
                if(callback != null) {
                    callback.onFailure(message);
                }
            }
        }
    }

    /**
     * Stores the raw JSON rather than the model, so loadBuildInConfig reparses it with the same
     * rules; a failed write deletes the file so a truncated copy is not parsed on the next start.
     */
    private void writeBuildInConfig(String projectName, String configStr) {
        File file = new File(getConfigFilePath(projectName, true));
        FileWriter fileWriter = null;
        try{
            fileWriter = new FileWriter(file);
            fileWriter.write(configStr);
            fileWriter.flush();
            fileWriter.close();
        }catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }finally {
            if(fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // -----internal操作-----------
    private boolean loadBuildInConfig(final String projectName) {
        // A cached file that no longer parses is deleted and false returned, so loadConfigFromUrl
        // waits for the download instead.
        File buildInConfFile = new File(getConfigFilePath(projectName, true));
        if(!buildInConfFile.exists()) {
            return false;
        }

        ConfigModel configModel = null;
        try {
            configModel = ConfigParser.fromFile(buildInConfFile);
        } catch (ConfigLoadingException e) {
            e.printStackTrace();
            buildInConfFile.delete();
            return false;
        }
        mConfigModels.put(projectName, configModel);
        return true;
    }

    // 只保存非内置的构建类型
    public void saveCustomConfig(String projectName, ConfigModel model) {
        // Types present in the parsed JSON are rebuilt by reparsing, so only types outside
        // mBuildInType are stored; the model must come from ConfigParser so that set exists.
        File file = new File(getConfigFilePath(projectName, false));
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            // The inner maps are written with their current contents, which is what
            // loadCustomConfig later merges back.
            Map<String, Map<String, String>> modifiedBuildTypes = model.mBuildTypeNameAndValues;
            Map<String, Map<String, String>> customTypes = new HashMap<>();
            for (String modifiedType : modifiedBuildTypes.keySet()) {
                if(!model.mBuildInType.contains(modifiedType)) {
                    customTypes.put(modifiedType, modifiedBuildTypes.get(modifiedType));
                }
            }
            objectOutputStream.writeObject(customTypes);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }finally {
            if(objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Example: project demo with isBuildIn true gives the cache directory path followed by
     * /demo_buildIn.
     */
    private String getConfigFilePath(String projectName, boolean isBuildIn) {
        String suffix = isBuildIn ? SUFFIX_BUILD_IN : SUFFIX_CUSTOM;
        return mCacheDir.getPath() + "/" + projectName + suffix;
    }
}
