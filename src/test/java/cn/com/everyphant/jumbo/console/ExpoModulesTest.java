package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.ReadableArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalneto.fdc.modules.AppReactPackage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.unimodules.adapters.react.NativeModulesProxy;

/** JS reaches the Expo packages through the app's AppReactPackage and the unimodules adapter's NativeUnimoduleProxy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpoModulesTest {
    /**
     * The package is hosted on its own, without booting the app.
     */
    private PackageHost host;
    private NativeModulesProxy proxy;
    private String documents;

    @Before
    public void start() throws Exception {
        host = new PackageHost(new AppReactPackage());
        proxy = host.module("NativeUnimoduleProxy");
        documents = "file://" + RuntimeEnvironment.getApplication().getFilesDir() + "/";
    }

    /** NativeUnimoduleProxy.callMethod(module, method, args) as JS calls it; what its promise gave. */
    private Object call(String module, String method, String args) throws Exception {
        // Left at "(pending)" if the promise never settles. A rejection arrives as a string
        // starting "reject CODE", as the missing-file test reads it.
        Object[] result = {"(pending)"};
        // The arguments are wrapped under "a" because toMap takes an object. The array under "a"
        // is the JS argument list.
        ReadableArray jsArgs = JsSide.toMap(new JSONObject("{\"a\":" + args + "}")).getArray("a");
        proxy.callMethod(module, new DynamicFromObject(method), jsArgs, AppStart.promise(result));
        host.settle();
        return result[0];
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> constants(String module) {
        // The proxy nests each module's constants under "modulesConstants", keyed by module name.
        return (Map<String, Object>) ((Map<String, Object>) proxy.getConstants().get("modulesConstants")).get(module);
    }

    @Test
    public void constantsAreTheDevicesAndTheApps() {
        Map<String, Object> constants = constants("ExponentConstants");
        assertEquals("robolectric", constants.get("deviceName"));
        assertEquals("1.0.6", constants.get("nativeAppVersion"));
        assertEquals("bare", constants.get("executionEnvironment"));
        assertEquals(documents, constants("ExponentFileSystem").get("documentDirectory"));
    }

    @Test
    public void fileSystemWritesAndReadsBackFilesInTheDocumentFolder() throws Exception {
        // A successful write or mkdir resolves with null.
        assertEquals(null, call("ExponentFileSystem", "makeDirectoryAsync", "[\"" + documents + "notes\", {\"intermediates\": true}]"));
        assertEquals(null, call("ExponentFileSystem", "writeAsStringAsync", "[\"" + documents + "notes/a.txt\", \"hello\", {}]"));
        // The content is sent as base64. The plain read below expects "hi", so it is decoded on
        // write.
        assertEquals(null, call("ExponentFileSystem", "writeAsStringAsync", "[\"" + documents + "b.txt\", \"aGk=\", {\"encoding\": \"base64\"}]"));

        assertEquals("hello", call("ExponentFileSystem", "readAsStringAsync", "[\"" + documents + "notes/a.txt\", {}]"));
        assertEquals("hi", call("ExponentFileSystem", "readAsStringAsync", "[\"" + documents + "b.txt\", {}]"));
        // The listing holds bare names, not paths.
        assertEquals("[\"a.txt\"]", call("ExponentFileSystem", "readDirectoryAsync", "[\"" + documents + "notes\", {}]").toString());
    }

    @Test
    public void fileSystemRejectsAMissingFile() throws Exception {
        String missing = (String) call("ExponentFileSystem", "readAsStringAsync", "[\"" + documents + "missing.txt\", {}]");
        // A missing file makes the read reject with E_UNKNOWN_ERROR and the I/O message.
        // getInfoAsync on the same path resolves with exists false instead.
        assertTrue(missing, missing.startsWith("reject E_UNKNOWN_ERROR ") && missing.contains("missing.txt (No such file or directory)"));
        assertEquals(false, ((com.facebook.react.bridge.ReadableMap) call("ExponentFileSystem", "getInfoAsync",
                "[\"" + documents + "missing.txt\", {}]")).getBoolean("exists"));
    }

    @Test
    public void barCodeScannerViewReportsTheCodeItsCameraSees() throws Exception {
        // the camera opens only for an app holding the permission (JS asks for it first)
        DeviceCamera.handle("grant", Manifest.permission.CAMERA, null);
        // The scanned result must report the same barcode type number given here.
        host.view("ViewManagerAdapter_ExpoBarCodeScannerView", "{\"proxiedProperties\": {\"type\": 2, \"barCodeTypes\": [256]}, \"style\": {\"width\": 200, \"height\": 300}}");
        // A 240x240 QR code of "expo-qr-1", drawn pixel by pixel in black on white, is what the
        // camera will see.
        BitMatrix code = new QRCodeWriter().encode("expo-qr-1", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) image.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        DeviceCamera.handle("camera", file.getPath(), null);
        // Waits up to 5000 ms for a JS call naming onBarCodeScanned and gives null if none came.
        // The assert then prints every JS call.
        String scanned = host.await(c -> c.contains("onBarCodeScanned"), 5000);
        assertNotNull(host.jsCalls.toString(), scanned);
        assertTrue(scanned, scanned.contains("\"data\":\"expo-qr-1\"") && scanned.contains("\"type\":256"));
        // JS unmounts the scanner: its surface goes and the camera is released for the next scanner
        host.root.removeAllViews();
        // Settling runs the unmount and release before the test ends.
        host.settle();
    }
}
