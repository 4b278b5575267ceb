// Stand-in for expo-camera's CameraPackage (expo-camera 9.1.0 needs com.google.android:cameraview, which no
// registry here serves): registers its module ExponentCameraModule and its view ExponentCamera, which work
// on the device's own camera (android.hardware.Camera).
package expo.modules.camera;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.unimodules.core.BasePackage;
import org.unimodules.core.ExportedModule;
import org.unimodules.core.ViewManager;

public class CameraPackage extends BasePackage {

    @Override
    public List<ExportedModule> createExportedModules(Context context) {
        return Collections.<ExportedModule>singletonList(new CameraModule(context));
    }

    @Override
    public List<ViewManager> createViewManagers(Context context) {
        return Collections.<ViewManager>singletonList(new CameraViewManager());
    }
}
