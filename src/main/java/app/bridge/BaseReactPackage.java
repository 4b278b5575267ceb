/*
 * Serves as a base for React packages that cache view managers per project id, so repeated
 * creation calls for one project reuse the same instances. collectViewManagers must run before
 * createNativeModules for a project's view managers to be registered also as native modules.
 * Legacy view managers are cached lazily by whichever of createNativeModules or createViewManagers
 * runs first; createNativeModules does this only when RNVersion.isRN63 returns true. Subclasses
 * supply the lists by overriding the getter hooks, usually through the var-args helpers.
 * clearProject drops both caches so that the next calls rebuild them.
 */
package app.bridge;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.rn30.react.uimanager.ViewManager;
import com.obdetro.tool.RNVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseReactPackage implements ReactPackage {

    //维护projectId与ViewManager的关联
    private Map<String, List<ViewManager>> viewManagers = new ConcurrentHashMap<>();
    /**
     * Keyed by project id. ConcurrentHashMap rejects null keys and values, so the hooks must not
     * return null and getProjectId must not be null.
     */
    private Map<String, List<com.facebook.react.uimanager.ViewManager>> legacyViewManagers = new ConcurrentHashMap<>();
    @NonNull
    public final List<ViewManager> collectViewManagers(@NonNull ReactApplicationContext reactContext) {
        List<ViewManager> viewManagerList = new ArrayList<>();
        viewManagerList.addAll(getPreloadViewManagers(reactContext));
        List<ViewManager> thisViewManagers = getProjectViewManagers(reactContext);
        viewManagers.put(reactContext.getProjectId(), thisViewManagers);
        viewManagerList.addAll(thisViewManagers);
        return viewManagerList;
    }

    /**
     * The default is an empty immutable list; an override's result is cached per project by the
     * create methods.
     */
    public List<com.facebook.react.uimanager.ViewManager> getLegacyViewManagers(@NonNull ReactApplicationContext reactContext){
        return toViewManagerList();
    }
    public List<NativeModule> getExtraNativeModules(@NonNull ReactApplicationContext reactContext){
        return toNativeModuleList();
    }

    @Override
    @NonNull
    public final List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> moduleList = new ArrayList<>();
        List<NativeModule> extraNativeModules = getExtraNativeModules(reactContext);
        moduleList.addAll(extraNativeModules);
        //ViewManager同时加入NativeModule列表
        List<ViewManager> projectViewManagers = viewManagers.get(reactContext.getProjectId());
        if(projectViewManagers != null) {
            moduleList.addAll(projectViewManagers);
        }
        List<com.facebook.react.uimanager.ViewManager> legacyViewManagers = this.legacyViewManagers.get(reactContext.getProjectId());
        // Legacy managers are built here only on RN63; otherwise they are added only if
        // createViewManagers has already cached them.
        if(RNVersion.isRN63(reactContext) && legacyViewManagers == null){
            legacyViewManagers = getLegacyViewManagers(reactContext);
            this.legacyViewManagers.put(reactContext.getProjectId(), legacyViewManagers);
        }
        if(legacyViewManagers != null) {
            moduleList.addAll(legacyViewManagers);
        }
        return moduleList;
    }

    @Override
    @NonNull
    public final List<com.facebook.react.uimanager.ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        List<com.facebook.react.uimanager.ViewManager> viewManagerList = new ArrayList<>();
        viewManagerList.addAll(getExtraViewManagers(reactContext));
        List<com.facebook.react.uimanager.ViewManager> legacyViewManagers = this.legacyViewManagers.get(reactContext.getProjectId());
        // Cached on first use whatever the version, so both create methods share the same
        // instances for a project.
        if(legacyViewManagers == null){
            legacyViewManagers = getLegacyViewManagers(reactContext);
            this.legacyViewManagers.put(reactContext.getProjectId(), legacyViewManagers);
        }
        if(legacyViewManagers != null) {
            viewManagerList.addAll(legacyViewManagers);
        }
        return viewManagerList;
    }


    /**
     * 获取单个Project的ViewManager
     */
    public List<ViewManager> getProjectViewManagers(@NonNull ReactApplicationContext reactContext) {
        return toLegacyViewManagerList();
    }

    public List<ViewManager> getPreloadViewManagers(@NonNull ReactApplicationContext reactContext) {
        return toLegacyViewManagerList();
    }

    public List<com.facebook.react.uimanager.ViewManager> getExtraViewManagers(@NonNull ReactApplicationContext reactContext) {
        return toViewManagerList();
    }

    /**
     * Removes both cached lists, so the next create calls for that id build new instances.
     */
    public void clearProject(String projectId){
        this.legacyViewManagers.remove(projectId);
        this.viewManagers.remove(projectId);
    }
    /**
     * With no arguments, returns the immutable Collections.emptyList; otherwise returns a
     * fixed-size Arrays.asList view. Callers cannot add to either result.
     */
    public final List<NativeModule> toNativeModuleList(NativeModule... nativeModules){
        if(nativeModules == null || nativeModules.length == 0){
            return Collections.emptyList();
        }
        return Arrays.asList(nativeModules);
    }
    public final List<ViewManager> toLegacyViewManagerList(ViewManager... nativeModules){
        if(nativeModules == null || nativeModules.length == 0){
            return Collections.emptyList();
        }
        return Arrays.asList(nativeModules);
    }
    public final List<com.facebook.react.uimanager.ViewManager> toViewManagerList(com.facebook.react.uimanager.ViewManager... nativeModules){
        if(nativeModules == null || nativeModules.length == 0){
            return Collections.emptyList();
        }
        return Arrays.asList(nativeModules);
    }
    /**
     * Returns the given list itself, possibly null, when there is nothing to append or the list is
     * null. Otherwise returns a new ArrayList with the original entries first, so the fixed-size
     * lists from the helpers can be extended.
     */
    public final List<NativeModule> appendNativeModules(List<NativeModule> nativeModuleList, NativeModule... nativeModules){
        if (nativeModules == null || nativeModules.length == 0 || nativeModuleList == null) {
            return nativeModuleList;
        } else {
            List<NativeModule> modules = new ArrayList<>(nativeModuleList.size() + nativeModules.length);
            modules.addAll(nativeModuleList);
            modules.addAll(Arrays.asList(nativeModules));
            return modules;
        }
    }
}
