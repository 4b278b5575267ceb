// Stand-in for React Native's CatalystInstanceImpl (0.63 fork): holds the registered native modules, the JS-module proxies, the queues and records the loaded bundle; runs no JavaScript.
package com.facebook.react.bridge;

import android.content.res.AssetManager;

import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CatalystInstanceImpl implements CatalystInstance {

    private final ReactQueueConfigurationImpl mQueueConfiguration;
    private final Map<String, NativeModule> mModules;
    private final JSBundleLoader mBundleLoader;
    private final JavaScriptModuleRegistry mJSModuleRegistry = new JavaScriptModuleRegistry();
    private volatile boolean mDestroyed;
    private String mSourceURL;

    public CatalystInstanceImpl(final ReactContext context, Map<String, NativeModule> modules, JSBundleLoader bundleLoader) {
        mModules = new LinkedHashMap<>(modules);
        mBundleLoader = bundleLoader;
        mQueueConfiguration = ReactQueueConfigurationImpl.create(new MessageQueueThreadImpl.ExceptionHandler() {
            @Override
            public void handleException(Exception e) {
                context.handleException(e);
            }
        });
    }

    /** Asks the bundle loader for the bundle (it calls back loadScriptFrom*). */
    public void runJSBundle() {
        String url = mBundleLoader.loadScript(this);
        if (mSourceURL == null) {
            mSourceURL = url;
        }
    }

    /** Calls initialize() on every module, as the bridge does once the instance is up. */
    public void initialize() {
        for (NativeModule module : mModules.values()) {
            module.initialize();
        }
    }

    private void recordScript(String sourceURL, long size) {
        if (mSourceURL == null) {
            mSourceURL = sourceURL;
        }
        JsOutput.print("js-bundle load " + sourceURL + " (" + size + " bytes)");
    }

    @Override
    public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {
        String name = assetURL.startsWith("assets://") ? assetURL.substring("assets://".length()) : assetURL;
        long size = 0;
        try (InputStream in = assetManager.open(name)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                size += n;
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to load script from assets '" + assetURL + "'", e);
        }
        recordScript("assets://" + name, size);
    }

    @Override
    public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
        File file = new File(fileName);
        if (!file.isFile() || file.length() == 0) {
            throw new RuntimeException("Unable to load script from file '" + fileName + "'");
        }
        mSourceURL = sourceURL;
        recordScript(sourceURL, file.length());
    }

    @Override
    public void loadScriptFromString(String script, String sourceURL, boolean loadSynchronously) {
        if (script == null || script.trim().isEmpty()) {
            throw new RuntimeException("Unable to load script " + sourceURL + ": no script");
        }
        mSourceURL = sourceURL;
        recordScript(sourceURL, script.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
    }

    @Override
    public void setSourceURLs(String deviceURL, String remoteURL) {
        mSourceURL = deviceURL;
    }

    @Override
    public String getSourceURL() {
        return mSourceURL;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return mJSModuleRegistry.getJavaScriptModule(jsInterface);
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        // Matches by class, exact class first and then any subtype, and gives null if none
        // matches; React Native looks up the @ReactModule name and fails if it is absent.
        for (NativeModule module : mModules.values()) {
            if (module.getClass() == nativeModuleInterface) {
                return nativeModuleInterface.cast(module);
            }
        }
        for (NativeModule module : mModules.values()) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    @Override
    public NativeModule getNativeModule(String moduleName) {
        return mModules.get(moduleName);
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
        return new ArrayList<>(mModules.values());
    }

    @Override
    public ReactQueueConfiguration getReactQueueConfiguration() {
        return mQueueConfiguration;
    }

    @Override
    public void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        // Module teardown runs at once on the calling thread; React Native posts it to the
        // native-modules queue.
        for (NativeModule module : mModules.values()) {
            module.onCatalystInstanceDestroy();
        }
        mQueueConfiguration.destroy();
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }
}
