package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactHostManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.unimodules.adapters.react.NativeModulesProxy;

/**
 * The Expo modules in the running app: expo-permissions asks through the system's permission dialog, and expo-image-picker's
 * gallery pick comes back as the picked image (or as cancelled).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ExpoModulesAppTest {

    /**
     * Runs against the booted app: the permission request, then one pick that succeeds and one
     * that is cancelled.
     */
    @Test
    public void permissionIsAskedInTheDialogAndThePickerAnswersWithTheGallerysImage() throws Exception {
        Device device = AppStart.boot();
        NativeModulesProxy proxy = (NativeModulesProxy) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("NativeUnimoduleProxy");
        // The promise writes its outcome here. "(pending)" is left if it never settles, and the
        // same slot is reused for all three calls.
        Object[] result = {"(pending)"};

        proxy.callMethod("ExpoPermissions", new DynamicFromObject("askAsync"),
                JsSide.toMap(new JSONObject("{\"a\": [[\"mediaLibrary\"]]}")).getArray("a"), AppStart.promise(result));
        // Settling first lets the request reach the dialog before it is answered.
        device.settle();
        DeviceSide.handle("permission", "grant", device);
        device.settle();
        assertEquals("granted", ((ReadableMap) result[0]).getMap("mediaLibrary").getString("status"));

        // A 64x48 PNG, so the picked image's reported size can be checked against a known one.
        File photo = File.createTempFile("photo", ".png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        proxy.callMethod("ExponentImagePicker", new DynamicFromObject("launchImageLibraryAsync"),
                JsSide.toMap(new JSONObject("{\"a\": [{}]}")).getArray("a"), AppStart.promise(result));
        device.settle();
        // The gallery answers with this file, given as "ok PATH".
        OtherApps.result(device.current(), "ok " + photo);
        device.settle();
        ReadableMap picked = (ReadableMap) result[0];
        assertEquals(false, picked.getBoolean("cancelled"));
        assertEquals(64, picked.getInt("width"));
        assertEquals(48, picked.getInt("height"));

        proxy.callMethod("ExponentImagePicker", new DynamicFromObject("launchImageLibraryAsync"),
                JsSide.toMap(new JSONObject("{\"a\": [{}]}")).getArray("a"), AppStart.promise(result));
        device.settle();
        // The second pick is answered "cancel", so the picker must resolve with cancelled true,
        // not reject.
        OtherApps.result(device.current(), "cancel");
        device.settle();
        assertEquals(true, ((ReadableMap) result[0]).getBoolean("cancelled"));
    }
}
