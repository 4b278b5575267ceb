// Stand-in for expo-camera's module ExponentCameraModule (see CameraPackage): the camera permission through
// the Permissions module, and pictures of a camera view's newest preview frame, saved in the cache folder.
package expo.modules.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.unimodules.core.ExportedModule;
import org.unimodules.core.ModuleRegistry;
import org.unimodules.core.Promise;
import org.unimodules.core.arguments.ReadableArguments;
import org.unimodules.core.interfaces.ExpoMethod;
import org.unimodules.core.interfaces.services.UIManager;
import org.unimodules.interfaces.permissions.Permissions;

public class CameraModule extends ExportedModule {

    private ModuleRegistry mModuleRegistry;

    public CameraModule(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "ExponentCameraModule";
    }

    @Override
    public void onCreate(ModuleRegistry moduleRegistry) {
        mModuleRegistry = moduleRegistry;
    }

    @Override
    public Map<String, Object> getConstants() {
        // Only Type is exported here. expo-camera also exports FlashMode, AutoFocus and
        // WhiteBalance.
        Map<String, Object> type = new HashMap<>();
        type.put("back", Camera.CameraInfo.CAMERA_FACING_BACK);
        type.put("front", Camera.CameraInfo.CAMERA_FACING_FRONT);
        Map<String, Object> constants = new HashMap<>();
        constants.put("Type", type);
        return constants;
    }

    @ExpoMethod
    public void takePicture(final ReadableArguments options, int viewTag, final Promise promise) {
        mModuleRegistry.getModule(UIManager.class).addUIBlock(viewTag, new UIManager.UIBlock<ExpoCameraView>() {
            @Override
            public void resolve(ExpoCameraView view) {
                File file = new File(getContext().getCacheDir(), "Camera/" + UUID.randomUUID() + ".jpg");
                try {
                    // Quality is the only option read here. expo-camera's base64 and exif options
                    // are ignored, and the result holds only uri, width and height.
                    Bitmap picture = view.takePicture(file, (int) (options.getDouble("quality", 1) * 100));
                    if (picture == null) {
                        promise.reject("E_TAKE_PICTURE_FAILED", "Camera is not running or has shown no frame yet.");
                        return;
                    }
                    Bundle result = new Bundle();
                    result.putString("uri", Uri.fromFile(file).toString());
                    result.putInt("width", picture.getWidth());
                    result.putInt("height", picture.getHeight());
                    promise.resolve(result);
                } catch (Exception e) {
                    promise.reject("E_TAKE_PICTURE_FAILED", e.getMessage(), e);
                }
            }

            @Override
            public void reject(Throwable throwable) {
                promise.reject("E_TAKE_PICTURE_FAILED", throwable.getMessage(), throwable);
            }
        }, ExpoCameraView.class);
    }

    @ExpoMethod
    public void getPermissionsAsync(Promise promise) {
        Permissions.getPermissionsWithPermissionsManager(mModuleRegistry.getModule(Permissions.class), promise, Manifest.permission.CAMERA);
    }

    @ExpoMethod
    public void requestPermissionsAsync(Promise promise) {
        Permissions.askForPermissionsWithPermissionsManager(mModuleRegistry.getModule(Permissions.class), promise, Manifest.permission.CAMERA);
    }
}
