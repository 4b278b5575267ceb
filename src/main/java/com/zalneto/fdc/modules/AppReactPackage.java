/*
 * Gathers the app's React Native packages and exposes their native modules and view managers
 * through the extra-module hooks of BaseReactPackage. The package list is built once per instance:
 * the field initializer fills it from PackageList, then the constructor appends the Expo module
 * registry adapter and drops the first entry. Native modules come from that list only when
 * RNVersion.isRN63 reports true. The three app-specific modules are always added, and view
 * managers always come from the whole list.
 */
package com.zalneto.fdc.modules;

import androidx.annotation.NonNull;

import app.bridge.BaseReactPackage;

import com.zalneto.fdc.expo.ExpoModuleProvider;
import com.zalneto.fdc.modules.notification.NotificationModule;
import com.zalneto.fdc.modules.splash.SplashActivityModule;
import com.facebook.react.PackageList;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.init.ReactInitMarker;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.ArrayList;
import java.util.List;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;

@ReactInitMarker
public class AppReactPackage extends BaseReactPackage {

  /**
   * Runs before the constructor body, so the list is already filled when the adapter is appended;
   * it must be mutable for the add and remove that follow.
   */
  private final List<ReactPackage> packages =new PackageList(ApplicationUtil.getApplication()).getPackages();

  public AppReactPackage() {

    packages.add(new ModuleRegistryAdapter(new ReactModuleRegistryProvider(new ExpoModuleProvider().getExpoModules(),null)));
    // Runs after the add, so index 0 is still the first PackageList entry and the adapter stays
    // last; only when PackageList returned nothing would the adapter itself be removed.
    packages.remove(0);
  }


  @Override
  public List<NativeModule> getExtraNativeModules(@NonNull ReactApplicationContext reactContext) {

    List<NativeModule> nativeModules = new ArrayList<>();

    if (RNVersion.isRN63(reactContext)) {

      for (ReactPackage pkg : packages) {

        List<NativeModule> modules = pkg.createNativeModules(reactContext);
        nativeModules.addAll(modules);
      }
    }

    // These three modules are created on every call, whatever the version check decided.
    nativeModules.addAll(toNativeModuleList(new NotificationModule(reactContext), new SplashActivityModule(reactContext),
      new NetworkTestModule(reactContext)));
    return nativeModules;
  }

  @Override
  public List<ViewManager> getExtraViewManagers(@NonNull ReactApplicationContext reactContext) {
    List<ViewManager> viewManagers = new ArrayList<>();
    for (ReactPackage pkg : packages) {
      viewManagers.addAll(pkg.createViewManagers(reactContext));
    }
    return viewManagers;
  }



}
