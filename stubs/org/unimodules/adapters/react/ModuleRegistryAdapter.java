// Stand-in for unimodules' ModuleRegistryAdapter, the ReactPackage that exposes expo modules to
// React Native. The unimodules registry and the expo modules are not rebuilt (their packages carry
// no modules), so it adds no native modules and no view managers.
package org.unimodules.adapters.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ModuleRegistryAdapter implements ReactPackage {
    public ModuleRegistryAdapter(ReactModuleRegistryProvider provider) {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
