package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import cn.com.everyphant.jumbo.shadows.ShadowDeviceCamera;
import java.io.File;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's camera and its permission switch, as the console plays them: `camera FILE` puts the
 * image in front of the cameras that show a preview (upright as the phone is held, filling the
 * preview), and each hands the app one preview frame of it (NV21, turned as its sensor is mounted);
 * `grant PERMISSION` is the user switching that permission on in the system settings.
 */
final class DeviceCamera {
    private DeviceCamera() {}

    static boolean handle(String cmd, String arg, Device device) {
        switch (cmd) {
            case "camera":
                show(arg.trim());
                return true;
            case "grant":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(arg.trim());
                System.out.println("granted " + arg.trim());
                return true;
            default:
                return false;
        }
    }

    private static void show(String path) {
        // A missing path and a file that BitmapFactory cannot decode both end here as null, so
        // each prints the same message and no camera gets a frame.
        Bitmap image = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        if (image == null) {
            System.out.println("camera: no image in " + path);
            return;
        }
        int shown = 0;
        // Each camera showing a preview gets its own frame, built at its own preview size and
        // sensor orientation.
        for (ShadowDeviceCamera camera : ShadowDeviceCamera.previewing()) {
            Camera.Size size = camera.previewSize();
            System.out.println("camera frame " + size.width + "x" + size.height + " (sensor turned "
                    + camera.sensorOrientation() + ") of " + path);
            camera.invokePreviewCallback(frame(image, size.width, size.height, camera.sensorOrientation()));
            shown++;
        }
        if (shown == 0) System.out.println("camera: no camera shows a preview");
    }

    /**
     * The NV21 frame a sensor of that size and mounting takes of the upright image: the image is
     * scaled to the preview as the screen shows it, then turned back by the sensor's orientation
     * (the screen turns the frame clockwise by it); transparent parts are white, colour is dropped.
     */
    static byte[] frame(Bitmap image, int width, int height, int orientation) {
        // At 90 or 270 the upright image has the frame's sides swapped: a 640x480 frame at 90 is
        // made from a 480x640 upright image.
        boolean turned = orientation % 180 != 0;
        int uprightWidth = turned ? height : width;
        int uprightHeight = turned ? width : height;
        Bitmap upright = Bitmap.createScaledBitmap(image, uprightWidth, uprightHeight, true);
        int[] pixels = new int[uprightWidth * uprightHeight];
        upright.getPixels(pixels, 0, uprightWidth, 0, 0, uprightWidth, uprightHeight);
        // NV21 is a full-size Y plane followed by interleaved V/U at quarter resolution: 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int ux, uy;
                switch (orientation) {
                    // Frame pixel (x, y) is taken from the upright image turned back by the sensor
                    // angle, so showing the frame turned clockwise restores the image.
                    case 90: ux = height - 1 - y; uy = x; break;
                    case 180: ux = width - 1 - x; uy = height - 1 - y; break;
                    case 270: ux = y; uy = width - 1 - x; break;
                    default: ux = x; uy = y; break;
                }
                int p = pixels[uy * uprightWidth + ux];
                int a = Color.alpha(p);
                // Luma uses the 0.299 / 0.587 / 0.114 weights in thousandths, so pure green (0,
                // 255, 0) gives 149.
                int luma = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
                // Blends the luma over white by alpha: a = 0 gives 255, a = 255 gives the luma
                // unchanged, a = 128 over black gives 127.
                nv21[y * width + x] = (byte) ((luma * a + 255 * (255 - a)) / 255);
            }
        }
        // A chroma of 128 is neutral in both V and U, so the frame is grey.
        for (int i = width * height; i < nv21.length; i++) nv21[i] = (byte) 128;
        return nv21;
    }
}
