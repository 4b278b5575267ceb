/*
 * Registers the debug commands that TestBroadcastReceiver dispatches by name, putting one handler
 * into its commandHandlers map under each of the keys loadJs, jsEnv, serverEnv, getIds and
 * fenlatix. Each handler reads extras from the broadcast Intent and answers through
 * receiver.setResult, with code 0 on success and -1 with a bracketed tag on failure. loadJs
 * downloads a script asynchronously and blocks on a future until the script has run or the timeout
 * expires. jsEnv and serverEnv read or change per-project settings held by RNXDevSettingImpl and
 * DebugConfigManager, while getIds and fenlatix only report state. The shared static helpers
 * supply defaults for missing extras.
 */
package com.obdetro.react.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.facebook.react.ReactInstanceManager;
import com.facebook.rn30.react.common.futures.SimpleSettableFuture;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.config.DebugConfigManager;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.GlobalEnv;
import com.evsafen.device.info.UelogReporter;
import com.evsafen.sdk.errors.test.TestBroadcastReceiver;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class DebugCommands {
    public static void registerCommands() {
        // Downloads a bundle from jsUrl and runs it (plus optional catJs) in an already initialized project
        TestBroadcastReceiver.commandHandlers.put("loadJs", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                //1、check project initialized
                String projectId = intent.getStringExtra("projectId");
                // The projectId extra is used as given, with no fallback to the main project as
                // the other commands have, so a missing extra is looked up as null.
                final ReactInstanceManager instanceManager = ReactHostManager.getInstance().getInstanceManager(projectId);
                if (instanceManager == null) {
                    // The third setResult argument is always null here; callers get only the code
                    // and the message string.
                    receiver.setResult(-1, "[NO INIT]:" + projectId, null);
                    return;
                }
                //2、check jsUrl
                final String jsUrl = intent.getStringExtra("jsUrl");
                if (TextUtils.isEmpty(jsUrl)) {
                    receiver.setResult(-1, "[URL EMPTY]", null);
                    return;
                }
                // Defaulting to an empty string keeps the later concatenation script + catJs from
                // appending the text "null".
                final String catJs = intent.getStringExtra("catJs") == null? "": intent.getStringExtra("catJs");
                // The timeout is in milliseconds and bounds the whole download plus script load,
                // because both finish by setting the same future that is waited on below.
                int timeout = intent.getIntExtra("timeout", 3000);
                Log.i("TestProvider", String.format("cmd: %s projectId: %s timeout: %d jsUrl: %s catJs: %s", cmd, projectId, timeout, jsUrl, catJs));
                // The future carries the outcome from the OkHttp callback thread or the JS queue
                // thread back to the thread running handle, as a (code, message) pair.
                final SimpleSettableFuture<Pair<Integer, String>> future = new SimpleSettableFuture<>();
                // enqueue runs the request asynchronously so that this thread can wait on the
                // future with its own timeout instead of blocking indefinitely in the HTTP call.
                OkHttpClientProvider.getClient().newCall(new Request.Builder().url(jsUrl).get().build())
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                future.set(new Pair<>(-1, "[IO EXCEPTION]:" + e.getMessage()));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ResponseBody responseBody = response.body();
                                // The body is read in full and closed before the status check, so
                                // the body is consumed and released on failing statuses as well.
                                String js = responseBody == null ? null : responseBody.string();
                                if (responseBody != null) {
                                    responseBody.close();
                                }
                                // A non-2xx status reports code and reason, for example "[REQUEST
                                // FAIL]:404 Not Found", even if a body was read.
                                if (!response.isSuccessful()) {
                                    future.set(new Pair<>(-1, "[REQUEST FAIL]:" + response.code() + " " + response.message()));
                                    return;
                                }
                                // Covers both a missing body (js null) and an empty one.
                                if (TextUtils.isEmpty(js)) {
                                    future.set(new Pair<>(-1, "[SCRIPT EMPTY]"));
                                    return;
                                }
                                final String script = js;
                                // The script has to be loaded on the React context's JS queue
                                // thread; the context is fetched again at run time rather than
                                // captured now.
                                instanceManager.getCurrentReactContext().runOnJSQueueThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // catJs is appended after the downloaded source, so its
                                        // code is evaluated after the bundle's code in the same
                                        // load; jsUrl is passed along as the script's source URL.
                                        instanceManager.getCurrentReactContext().getCatalystInstance()
                                                .loadScriptFromString(script + catJs, jsUrl, false);
                                        // Success is reported only after loadScriptFromString has
                                        // returned.
                                        future.set(new Pair<>(0, "SUCCESS"));
                                    }
                                });
                            }
                        });

                try {
                    // Blocks for at most timeout ms; for example with the default 3000 and a
                    // download that takes five seconds, get throws TimeoutException and the reply
                    // is "[TIMEOUT]:3000ms", while the late callback still loads the script
                    // afterwards.
                    Pair<Integer, String> pair = future.get(timeout, TimeUnit.MILLISECONDS);
                    receiver.setResult(pair.first, pair.second, null);
                } catch (TimeoutException e) {
                    receiver.setResult(-1, "[TIMEOUT]:" + timeout + "ms", null);
                } catch (Exception e) {
                    // Any other failure from get, such as an interruption, is reported with its
                    // message.
                    receiver.setResult(-1, "[EXCEPTION]:" + e.getMessage(), null);
                }
            }
        });
        // Reads or writes the developer settings of a project
        TestBroadcastReceiver.commandHandlers.put("jsEnv", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                // Without a projectId extra the main project's settings are used.
                String projectId = getStringOrDefault(intent, "projectId", RNXGlobalConfig.mainProjectId);
                // Mode defaults to "read"; any unrecognised mode falls through to the default
                // branch and behaves like a read.
                String mode = getStringOrDefault(intent, "mode", "read");
                RNXDevSettingImpl settings = RNXDevSettingImpl.get(context, projectId);
                switch (mode) {
                    case "read":
                        break;
                    case "write":
                        applySettings(settings, intent);
                        break;
                    default:
                        break;
                }
                // The reply describes the settings after any write, for example
                // "[write]:{projectId:..., host:..., ...}".
                receiver.setResult(0, String.format("[%s]:%s", mode, describeSettings(settings)), null);
            }
            // The labels in this text are the same extra names that applySettings reads, so a read
            // shows which extra controls which setting.
            private String describeSettings(RNXDeveloperSettings settings) {
                return "{projectId:" + settings.getProjectId()
                        + ", curModule:" + settings.getEnv()
                        + ", betaBranch:" + settings.getBetaBranch()
                        + ", host:" + settings.getHost()
                        + ", port:" + settings.getPort()
                        + ", debugInChrome:" + settings.isRemoteJSDebugEnabled()
                        + ", debugMode:" + settings.isJSDevModeEnabled()
                        + ", debugFrame:" + settings.isPlatformFromServer() + "}";
            }
            // Each setting is replaced only when its extra is present; otherwise the current value
            // is passed as the default and written back unchanged.
            private void applySettings(RNXDeveloperSettings settings, Intent intent) {
                if (intent == null || settings == null) {
                    return;
                }
                settings.setHost(getStringOrDefault(intent, "host", settings.getHost()));
                settings.setPort(getStringOrDefault(intent, "port", settings.getPort()));
                settings.setBetaBranch(getStringOrDefault(intent, "betaBranch", settings.getBetaBranch()));
                settings.setRemoteJSDebugEnabled(getBooleanOrDefault(intent, "debugInChrome", settings.isRemoteJSDebugEnabled()));
                settings.setJSDevModeEnabled(getBooleanOrDefault(intent, "debugMode", settings.isJSDevModeEnabled()));
                settings.setPlatformFromServer(getBooleanOrDefault(intent, "debugFrame", settings.isPlatformFromServer()));
                settings.setEnv(getEnvironmentOrDefault(intent, "curModule", settings.getEnv()));
            }
            // Matching is case-sensitive, so an unknown value such as "Dev" leaves the environment
            // unchanged.
            private InitEnvironment getEnvironmentOrDefault(Intent intent, String key ,InitEnvironment defaultValue) {
                String env = intent.getStringExtra(key);
                if (env == null) {
                    return defaultValue;
                }
                switch (env) {
                    case "dev": return InitEnvironment.DEV;
                    case "beta": return InitEnvironment.BETA;
                    case "release": return InitEnvironment.RELEASE;
                    default: return defaultValue;
                }
            }
        });
        // Reads, selects or modifies the server build type configuration of a project
        TestBroadcastReceiver.commandHandlers.put("serverEnv", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                // Config models are keyed by project id; a project with no loaded model cannot be
                // read or changed.
                Map<String, ConfigModel> configModelMap = DebugConfigManager.getInstance().getConfigModels();
                String projectId = getStringOrDefault(intent, "projectId", RNXGlobalConfig.mainProjectId);
                ConfigModel model = configModelMap.get(projectId);
                if (model == null) {
                    receiver.setResult(-1, "[NO LOAD CONFIG]:" + projectId, null);
                    return;
                }
                // The map of project id to selected build type name is changed in place here and
                // then persisted through the manager's save calls.
                Map<String, String> buildTypes = DebugConfigManager.getInstance().getCurrentBuildTypes();
                String mode = getStringOrDefault(intent, "mode", "read");
                switch (mode) {
                    case "read":
                        break;
                    case "select":
                        // The selected name is not checked against the model, so selecting an
                        // unknown type succeeds and the reply shows it with empty values.
                        String select = intent.getStringExtra("env");
                        if (select == null) {
                            receiver.setResult(-1, "[NO SELECT ENV]:" + projectId, null);
                            return;
                        }
                        // The put is done before saveCurrentBuildType so that the new selection is
                        // what gets persisted.
                        buildTypes.put(projectId, select);
                        DebugConfigManager.getInstance().saveCurrentBuildType();
                        break;
                    case "modify":
                        String env = intent.getStringExtra("env");
                        if (env == null) {
                            receiver.setResult(-1, "[NO SELECT ENV]:" + projectId, null);
                            return;
                        }
                        String newEnv = intent.getStringExtra("newEnv");
                        if (newEnv == null) {
                            receiver.setResult(-1, "[NO NEW ENV]", null);
                            return;
                        }
                        // The type named by env must already exist in the model, because its
                        // values are the template for newEnv.
                        Map<String, String> buildTypeValues = model.mBuildTypeNameAndValues.get(env);
                        if (buildTypeValues == null) {
                            receiver.setResult(-1, "[CONFIG NO ENV]:" + projectId, null);
                            return;
                        }
                        // copy the values of env into newEnv
                        buildTypeValues = new HashMap<>(buildTypeValues);
                        // newEnv is added to the in-memory model before kvs is checked, so a
                        // format error or absent kvs still leaves the copy there, though it is
                        // then neither selected nor saved.
                        model.mBuildTypeNameAndValues.put(newEnv, buildTypeValues);
                        // kvs is a flat array of alternating keys and values, overriding entries
                        // in the copied map.
                        String[] args = intent.getStringArrayExtra("kvs");
                        if (args != null) {
                            // An odd length such as {"a","1","b"} has a key without a value and is
                            // rejected.
                            if (args.length % 2 == 1) {
                                receiver.setResult(-1, "[FORMAT ERROR]: k1,v1,k2,v2,...", null);
                                return;
                            }
                            // Pairs are applied in order, so a key given twice ends with its later
                            // value.
                            for (int i = 0; i < args.length; i += 2) {
                                buildTypeValues.put(args[i], args[i + 1]);
                            }
                            // Only when kvs was given does newEnv become the project's selection,
                            // with the modified model saved as a custom config.
                            buildTypes.put(projectId, newEnv);
                            DebugConfigManager.getInstance().saveCustomConfig(projectId, model);
                        }
                        break;
                    default:
                        break;
                }
                // Every mode ends by reporting the project's current selection; a project with
                // none selected fails even after a successful read.
                String selected = buildTypes.get(projectId);
                if (selected == null) {
                    receiver.setResult(-1, "[NO SELECT TYPE]:" + projectId, null);
                    return;
                }
                // For example mode read, project main and selection dev give "[read] main dev:["
                // followed by one "key: value," line per entry and "]".
                receiver.setResult(0, String.format("[%s] %s %s:[%s]", mode, projectId, selected, formatBuildTypeValues(model.mBuildTypeNameAndValues.get(selected))), null);
            }

            // Each entry goes on its own line prefixed by a newline and ends with a comma; a null
            // map gives an empty string.
            private String formatBuildTypeValues(Map<String, String> buildTypeValues) {
                if (buildTypeValues == null) {
                    return "";
                }
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, String> e : buildTypeValues.entrySet()) {
                    stringBuilder.append("\n").append(e.getKey()).append(": ").append(e.getValue()).append(",");
                }
                return stringBuilder.toString();
            }
        });
        // Returns the device ids together with the uuid
        TestBroadcastReceiver.commandHandlers.put("getIds", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                // The device info object gets the UUID from GlobalEnv added under "uuid", via
                // putIfPresent.
                JSONObject deviceInfo = UelogReporter.buildDeviceInfo();
                UelogReporter.putIfPresent(deviceInfo, "uuid", (Object) GlobalEnv.getEnvironment("UUID"));
                receiver.setResult(0, deviceInfo.toString(), null);
            }
        });
        // Lists the package states and the living instance managers
        TestBroadcastReceiver.commandHandlers.put("fenlatix", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                // The three package maps are reported side by side under the labels downloaded,
                // prepared and ready, followed by the live instance managers.
                Map<String, Package> d = FenlaTix.getInstance().getAllPackages();//downloaded
                Map<String, Package> p = FenlaTix.getInstance().getManagedPackages();//prepared
                Map<String, Package> r = FenlaTix.getInstance().getLoadedPackages();//ready
                String result = String.format("{downloaded:%s,prepared:%s,ready:%s,alive:%s}",
                        formatPackages(d), formatPackages(p), formatPackages(r), formatInstanceManagers());
                receiver.setResult(0, result, null);
            }
            private String formatPackages(Map<String, Package> packages) {
                if (packages == null || packages.isEmpty()) {
                    return "{}";
                }
                StringBuilder builder = new StringBuilder("{");
                for (Map.Entry<String, Package> entry : packages.entrySet()) {
                    Package pak = entry.getValue();
                    // The "_android" suffix is removed so the key can be used as a project id, for
                    // example "home_android" becomes "home", and the entry reads
                    // "home:<version>_loaded," when ReactHostManager has an instance manager for
                    // it.
                    String key = entry.getKey().replace("_android", "");
                    builder.append("\n").append(key).append(":").append(pak.version)
                            .append(ReactHostManager.getInstance().getInstanceManager(key) == null ? "," : "_loaded,");
                }
                builder.append("}");
                return builder.toString();
            }
            private String formatInstanceManagers() {
                // Lists the project id of each ready instance manager, one per line, or "[]" when
                // there are none.
                List<ReactInstanceManager> list = ReactHostManager.getInstance().getReadyInstanceManagers();
                if (list == null || list.isEmpty()) {
                    return "[]";
                }
                StringBuilder builder = new StringBuilder("[");
                for (ReactInstanceManager manager : list) {
                    builder.append("\n").append(manager.getProjectId()).append(",");
                }
                builder.append("]");
                return builder.toString();
            }
        });
    }
    /**
     * getBooleanExtra itself returns defaultValue when the extra is absent.
     */
    static boolean getBooleanOrDefault(Intent intent, String key, boolean defaultValue) {
        return intent.getBooleanExtra(key, defaultValue);
    }
    /**
     * Only a missing (null) extra falls back to the default; an empty string is returned as it is.
     */
    static String getStringOrDefault(Intent intent, String key, String defaultValue) {
        String value = intent.getStringExtra(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }
}
