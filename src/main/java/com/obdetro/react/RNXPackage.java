/*
 * Supplies this React package's native modules and view managers, building every list anew on each
 * call and wrapping it with the toNativeModuleList, toViewManagerList and toLegacyViewManagerList
 * helpers inherited from BaseReactPackage. Two view manager APIs are served. Managers of the
 * com.facebook.react.uimanager.ViewManager type come from getLegacyViewManagers and
 * getExtraViewManagers, and managers of the com.facebook.rn30 type come from
 * getProjectViewManagers and getPreloadViewManagers. The lists are mostly paired, with the same
 * kinds of view built from com.obdetro.react.views classes on one side and from
 * com.obdetro.react.rn30 classes on the other. Native modules form one list with no version split.
 */
package com.obdetro.react;

import androidx.annotation.NonNull;

import app.bridge.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.init.ReactInitMarker;
import com.obdetro.react.modules.alertmanager.AlertManager;
import com.obdetro.react.modules.alias.DeviceBaseInfo;
import com.obdetro.react.modules.appstate.RNXAppStateModule;
import com.obdetro.react.modules.audiomanager.AudioManagerModule;
import com.obdetro.react.modules.battery.BatteryModule;
import com.obdetro.react.modules.bgtiming.RNXTiming;
import com.obdetro.react.modules.bluetooth.BluetoothModule;
import com.obdetro.react.modules.camera.CameraRollManager;
import com.obdetro.react.modules.camera.ImageEditingManager;
import com.obdetro.react.modules.camera.ImageStoreManager;
import com.obdetro.react.modules.file.FileUploader;
import com.obdetro.react.modules.globalheader.GlobalHeaderModule;
import com.obdetro.react.modules.linking.RNXLinkingModule;
import com.obdetro.react.modules.netinfo.NetInfoModule;
import com.obdetro.react.modules.openmap.OpenMap;
import com.obdetro.react.modules.permissions.PermissionsModule;
import com.obdetro.react.modules.privacy.PrivacyModule;
import com.obdetro.react.modules.screenshot.RNXScreenshotModule;
import com.obdetro.react.modules.shell.AndroidShellModule;
import com.obdetro.react.modules.storage.AsyncStorageModule;
import com.obdetro.react.modules.viewbindmanager.ViewBindManager;
import com.obdetro.react.rn30.RNXPDFView.RNXPDFView;
import com.obdetro.react.rn30.gesturesblackhole.GesturesBlackHoleViewManager;
import com.obdetro.react.rn30.picker.optionspicker.ReactPickerManager;
import com.obdetro.react.rn30.switchview.PReactSwitchManager;
import com.obdetro.react.rn30.webview.ReactWebViewManager;
import com.obdetro.react.rn30.x5webview.X5WebViewManager;
import com.obdetro.react.views.recyclerviewbackedscrollview.RecyclerViewBackedScrollViewManager;
import com.obdetro.react.views.webview.WebviewAvoidingKeyboardManager;

import java.util.List;

@ReactInitMarker
public class RNXPackage extends BaseReactPackage {
   /**
    * Returns managers of the non-rn30 ViewManager type for the time picker, hy web view and splash
    * view, all from the views packages; getProjectViewManagers builds their rn30 counterparts.
    */
   @Override
   public List<ViewManager> getLegacyViewManagers(@NonNull ReactApplicationContext reactContext) {
       // Each call creates new manager instances, so a list obtained earlier keeps its own
       // objects. The splash view manager here takes no context, unlike its rn30 counterpart.
       return toViewManagerList(new ViewManager[]{
         new com.obdetro.react.views.picker.timepicker.ReactTimePickerManager(reactContext),
         new com.obdetro.react.views.hywebview.HyWebViewManager(reactContext),
         new com.obdetro.react.views.splashview.SplashViewManager()
       });
   }

    /**
     * Every module is constructed with the same reactContext. Modules named like standard React
     * Native ones, such as AsyncStorageModule, NetInfoModule, PermissionsModule, RNXLinkingModule
     * and CameraRollManager, come from com.obdetro packages, not from React Native itself.
     */
    @Override
    public List<NativeModule> getExtraNativeModules(ReactApplicationContext reactContext) {
        // This helper takes the modules as varargs, while the view manager helpers take arrays.
        return toNativeModuleList(
          new com.obdetro.react.modules.alert.AlertModule(reactContext),
          new com.obdetro.react.modules.alert.ActionSheetModule(reactContext),
          new com.obdetro.react.modules.vcmanager.VCManager(reactContext),
          new com.obdetro.react.modules.vcmanager.JSEngineManager(reactContext),
          new com.obdetro.react.modules.broadcast.BroadcastModule(reactContext),
          new com.obdetro.react.modules.font.IconFontModule(reactContext),
          new com.obdetro.react.modules.debugtool.DebugToolModule(reactContext),
          new com.obdetro.react.modules.shakedetector.ShakeDetectorModule(reactContext),
          new com.obdetro.react.modules.sysutils.SysUtilsModule(reactContext),
          new com.obdetro.react.modules.photo.PhotoModule(reactContext),
          new com.obdetro.react.modules.imageuploader.ImageUploaderModule(reactContext),
          new com.obdetro.react.modules.media.MediaPlayerModule(reactContext),
          new com.obdetro.react.modules.ringtone.RingtoneModule(reactContext),
          new OpenMap(reactContext),
          new com.obdetro.react.modules.uelog.UELogModule(reactContext),
          new com.obdetro.react.modules.inputdevice.InputDeviceModule(reactContext),
          new com.obdetro.react.modules.storage.SettingsModule(reactContext),
          new com.obdetro.react.modules.file.FileModule(reactContext),
          new com.obdetro.react.modules.notification.NotificationModule(reactContext),
          new AudioManagerModule(reactContext),
          new com.obdetro.react.modules.config.ConfigCenterModule(reactContext),
          new com.obdetro.react.modules.cookiemanager.CookieManagerModule(reactContext),
          new com.obdetro.react.modules.clip.WClipboardModule(reactContext),
          new FileUploader(reactContext),
          new BatteryModule(reactContext),
          new AlertManager(reactContext),
          new DeviceBaseInfo(reactContext),
          new BluetoothModule(reactContext),
          new com.obdetro.react.modules.file.NewFileModule(reactContext),
          new com.obdetro.react.modules.ping.PingModule(reactContext),
          new com.obdetro.react.modules.rnxbridgemodule.RnxBridge(reactContext),
          new RNXTiming(reactContext),
          new RNXScreenshotModule(reactContext),
          new com.obdetro.react.modules.imagepicker.RNXImagePicker(reactContext),
          new AndroidShellModule(reactContext),
          new RNXAppStateModule(reactContext),
          new ViewBindManager(reactContext),
          new AsyncStorageModule(reactContext),
          new CameraRollManager(reactContext),
          new ImageEditingManager(reactContext),
          new ImageStoreManager(reactContext),
          new NetInfoModule(reactContext),
          new PermissionsModule(reactContext),
          new RNXLinkingModule(reactContext),
          new WebviewAvoidingKeyboardManager(reactContext),
          new PrivacyModule(reactContext),
          new GlobalHeaderModule(reactContext)
        );
    }

    /**
     * Counterparts of getLegacyViewManagers on the rn30 ViewManager type: the same three view
     * kinds from com.obdetro.react.rn30 packages, each given the context.
     */
    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> getProjectViewManagers(@NonNull ReactApplicationContext reactContext) {
        // Fully qualified names keep these rn30 classes apart from the same-named classes under
        // com.obdetro.react.views.
        return toLegacyViewManagerList(new com.facebook.rn30.react.uimanager.ViewManager[]{
          new com.obdetro.react.rn30.picker.timepicker.ReactTimePickerManager(reactContext),
          new com.obdetro.react.rn30.hywebview.HyWebViewManager(reactContext),
          new com.obdetro.react.rn30.splashview.SplashViewManager(reactContext)
        });
    }

    /**
     * Returns rn30 managers for the switch, options picker, X5 web view, PDF view, gestures black
     * hole and web view; only RNXPDFView needs the context.
     */
    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager > getPreloadViewManagers(@NonNull ReactApplicationContext reactContext) {
        return toLegacyViewManagerList(new com.facebook.rn30.react.uimanager.ViewManager[]{
                new PReactSwitchManager(),
                new ReactPickerManager(),
                new X5WebViewManager(),
                new RNXPDFView(reactContext),
                new GesturesBlackHoleViewManager(),
                new ReactWebViewManager()
        });
    }

    /**
     * Non-rn30 counterparts of getPreloadViewManagers, plus RecyclerViewBackedScrollViewManager
     * and IgnoreScrollTouchEventViewManager, which have no rn30 entry in this class.
     */
    @Override
    public List<ViewManager > getExtraViewManagers(ReactApplicationContext reactContext) {
        // The qualified names here separate these views-package classes from the rn30 classes of
        // the same name imported at the top.
        return toViewManagerList(new ViewManager[]{
          new com.obdetro.react.views.switchview.PReactSwitchManager(),
          new com.obdetro.react.views.picker.optionspicker.ReactPickerManager(),
          new com.obdetro.react.views.x5webview.X5WebViewManager(),
          new com.obdetro.react.views.RNXPDFView.RNXPDFView(reactContext),
          new com.obdetro.react.views.gesturesblackhole.GesturesBlackHoleViewManager(),
          new RecyclerViewBackedScrollViewManager(),
          new com.facebook.react.views.scroll.IgnoreScrollTouchEventViewManager(),
          new com.obdetro.react.views.webview.ReactWebViewManager()
        });
    }
}
