// Stand-in for the device's cameras (android.hardware.Camera), as a Robolectric shadow over
// Robolectric's own: the device has a back camera (id 0, sensor turned 90 degrees, as on a phone)
// and a front one (id 1, 270 degrees) unless a test gave others, and the cameras that show a
// preview can be found, so that the console (the device) can hand them preview frames. As the
// camera service does, it refuses an app that doesn't hold the CAMERA permission.
package cn.com.everyphant.jumbo.shadows;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static final List<ShadowDeviceCamera> PREVIEWING = new CopyOnWriteArrayList<>();
    private final Camera.CameraInfo info = new Camera.CameraInfo();

    /** The first back-facing camera, or null when the device has none, as Android's open(). */
    @Implementation
    protected static Camera open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < getNumberOfCameras(); id++) {
            getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return open(id);
        }
        return null;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        deviceCameras();
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // the camera service refuses the connection, which Camera's constructor reports so
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        ShadowCamera.getCameraInfo(cameraId, ((ShadowDeviceCamera) Shadow.extract(camera)).info);
        return camera;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        deviceCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        deviceCameras();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    private static void deviceCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            addCameraInfo(0, back);
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            front.orientation = 270;
            addCameraInfo(1, front);
        }
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (!PREVIEWING.contains(this)) PREVIEWING.add(this);
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        PREVIEWING.remove(this);
    }

    @Implementation
    protected void release() {
        super.release();
        PREVIEWING.remove(this);
    }

    /** The cameras that show a preview now. */
    public static List<ShadowDeviceCamera> previewing() {
        return new ArrayList<>(PREVIEWING);
    }

    /** The preview frame size the app chose. */
    public Camera.Size previewSize() {
        return getParameters().getPreviewSize();
    }

    /** Degrees the sensor's image is turned clockwise to stand upright on the screen. */
    public int sensorOrientation() {
        return info.orientation;
    }

    @Resetter
    public static void reset() {
        clearCameraInfo();
        PREVIEWING.clear();
    }
}
