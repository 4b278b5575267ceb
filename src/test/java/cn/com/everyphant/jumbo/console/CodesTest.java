package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.evsafen.config.ConfigCenter;
import com.evsafen.sdk.utils.DefaultLogPrinter;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.ShopLogPrinter;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.JsOutput;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.obdetro.react.modules.qrcode.BarcodePackage;
import com.obdetro.react.modules.qrcode.BelritraScannerView;
import com.obdetro.react.modules.qrcode.ConfigurableScannerPackage;
import com.obdetro.react.modules.qrcode.zxing.ZXingScannerView;
import com.obdetro.tool.RNVersion;
import com.obdetro.tool.VersionHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The scanner view and the code view, through the app's packages as JS reaches them; the camera is
 * the console's (DeviceCamera).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CodesTest {
    /**
     * Events arrive from the scanner's threads while the test reads the list, so a copy-on-write
     * list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<View> scanners = new ArrayList<>();
    private ReactContext context;

    @Before
    public void setUp() {
        // the shop build's log printer, which needs no log upload set up
        LogManager.setPrinter(new ShopLogPrinter());
        // Only receiveEvent calls are kept: args[1] is the event name and args[2] its payload. For
        // example: topChange {"data":...}.
        JsOutput.jsSide = (module, method, args) -> {
            if (method.equals("receiveEvent")) events.add(args[1] + " " + JsOutput.json(args[2]));
        };
    }

    @After
    public void tearDown() throws Exception {
        // Scanners are stopped first so the camera is free, then the hooks and the config are
        // reset so the next test starts with no config.
        stopScanners();
        JsOutput.jsSide = null;
        LogManager.setPrinter(new DefaultLogPrinter());
        config(null);
    }

    /** JS stops its scanners, so the next one gets the camera. */
    private void stopScanners() {
        for (View scanner : scanners) {
            // The stop command goes through the UI manager as JS sends it. Idling the main looper
            // afterwards runs the queued commands.
            context.getNativeModule(UIManagerModule.class).dispatchViewManagerCommand(scanner.getId(), "stop", Arguments.createArray());
        }
        ShadowLooper.idleMainLooper();
        scanners.clear();
    }

    @SuppressWarnings("unchecked")
    private ReactContext start(ReactPackage reactPackage) throws Exception {
        // The manager looks up its project's React Native version; "test" is registered as RN63
        // through the private map before the build.
        Field versions = VersionHolder.class.getDeclaredField("versions");
        versions.setAccessible(true);
        ((Map<String, RNVersion.Version>) versions.get(RNVersion.getVersionHolder())).put("test", RNVersion.Version.RN63);
        ReactInstanceManager manager = ReactInstanceManager.builder()
                .setProjectId("test")
                .setApplication(RuntimeEnvironment.getApplication())
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .setJSBundleLoader(new JSBundleLoader() {
                    @Override
                    public String loadScript(JSBundleLoaderDelegate delegate) {
                        // A bundle that is only a comment: no JS runs, but the packages' native
                        // modules and view managers are still set up.
                        delegate.loadScriptFromString("/* bundle */", "test.bundle", false);
                        return "test.bundle";
                    }
                })
                .addPackage(reactPackage)
                .build();
        manager.createReactContextInBackground();
        // The context is made in the background and finished on the main looper, so it is read
        // only after the looper has run.
        ShadowLooper.idleMainLooper();
        context = manager.getCurrentReactContext();
        return context;
    }

    /** The config centre's config as the app holds it (loaded at start, or from its server). */
    private static void config(String json) throws Exception {
        Field config = ConfigCenter.class.getDeclaredField("localConfig");
        config.setAccessible(true);
        // null clears the config; text that isn't JSON throws JSONException.
        config.set(ConfigCenter.getInstance(), json == null ? null : new JSONObject(json));
    }

    /** RNBarcodeScannerView as JS renders it in a resumed page with camera access, started. */
    private View scanner(WritableMap props) throws Exception {
        // The first call in a test decides the package. After start(new BarcodePackage()) the
        // scanner package would be missing.
        if (context == null) start(new ConfigurableScannerPackage());
        // Each scanner gets a fresh activity. The host is resumed and camera access granted before
        // the view is created and started.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        context.onHostResume(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UIManagerModule ui = context.getNativeModule(UIManagerModule.class);
        View scanner = ui.createViewForConsole("RNBarcodeScannerView", props, root);
        ui.dispatchViewManagerCommand(scanner.getId(), "start", Arguments.createArray());
        ShadowLooper.idleMainLooper();
        scanners.add(scanner);
        return scanner;
    }

    /** What the scanner reports once the camera shows that upright scene. */
    private List<String> scan(Bitmap scene) throws Exception {
        File file = File.createTempFile("scene", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Cleared before the frame is shown, so only reports of this scene count.
        events.clear();
        assertTrue(DeviceCamera.handle("camera", file.getPath(), null));
        // Waits up to 50 × 20 ms = 1 s and stops at the first event. A decode slower than that
        // reads as "nothing reported".
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return new ArrayList<>(events);
    }

    /** A white 480x640 scene with the code drawn at that place, size px wide. */
    private static Bitmap scene(BarcodeFormat format, String text, int left, int top, int size) throws Exception {
        Bitmap scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.WHITE);
        // With null text the scene is blank white; format, place and size are ignored.
        if (text == null) return scene;
        // QR codes are square, size × size. Other formats are size wide and size/3 tall: 400 gives
        // 400 × 133. Every drawn pixel must fall inside the 480 × 640 scene, or setPixel throws.
        // For example, a QR at 140 with size 200 covers x 140..339.
        BitMatrix code = new MultiFormatWriter().encode(text, format, size, format == BarcodeFormat.QR_CODE ? size : size / 3);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) scene.setPixel(left + x, top + y, Color.BLACK);
            }
        }
        return scene;
    }

    /**
     * scanArea is in fractions of the view: (0, 0, 1, 0.5) is the top half.
     */
    private static WritableMap area(double x, double y, double width, double height) {
        WritableMap area = Arguments.createMap();
        area.putDouble("x", x);
        area.putDouble("y", y);
        area.putDouble("width", width);
        area.putDouble("height", height);
        WritableMap props = Arguments.createMap();
        props.putMap("scanArea", area);
        return props;
    }

    /**
     * A deadline still to come, so the Belritra engine is picked.
     */
    private static final String BELRITRA = "{\"barcodeScannerView\":{\"barcodeScannerType\":\"belritra\",\"belritraDeadLine\":\"20991231\"}}";

    /** The scanner (ZXing and the native decoder, with no config) reports the code the camera sees, and nothing for a scene without one. */
    @Test
    public void scannerReportsTheCodeTheCameraSees() throws Exception {
        View scanner = scanner(Arguments.createMap());
        assertTrue(scanner instanceof ZXingScannerView);
        assertEquals("[topChange {\"data\":\"jumbo-0042\",\"type\":\"QR\",\"engine\":\"wscan\"}]",
                scan(scene(BarcodeFormat.QR_CODE, "jumbo-0042", 140, 200, 200)).toString());
        assertEquals("[]", scan(scene(null, null, 0, 0, 0)).toString());
    }

    /** A code type the view doesn't know is drawn as a barcode (CODE_128). */
    @Test
    public void unknownCodeTypeIsDrawnAsBarcode() throws Exception {
        start(new BarcodePackage());
        WritableMap props = Arguments.createMap();
        props.putString("codeType", "PDF417");
        props.putString("codeContent", "M-0042");
        props.putDouble("width", 300);
        props.putDouble("height", 100);
        ImageView view = (ImageView) context.getNativeModule(UIManagerModule.class)
                .createViewForConsole("RNXBarCodeView", props, new FrameLayout(context));
        // Waits up to 200 × 10 ms = 2 s for the drawable. If none appears, getBitmap() below fails
        // with a NullPointerException.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Bitmap code = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A 20 px white margin on each side (width + 40) gives the reader the quiet zone around
        // the bars it needs to find the code.
        Bitmap onWhite = Bitmap.createBitmap(code.getWidth() + 40, code.getHeight(), Bitmap.Config.ARGB_8888);
        onWhite.eraseColor(Color.WHITE);
        new Canvas(onWhite).drawBitmap(code, 20, 0, null);
        int[] pixels = new int[onWhite.getWidth() * onWhite.getHeight()];
        onWhite.getPixels(pixels, 0, onWhite.getWidth(), 0, 0, onWhite.getWidth(), onWhite.getHeight());
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(onWhite.getWidth(), onWhite.getHeight(), pixels))));
        // PDF417 was asked for, yet CODE_128 is what the reader finds.
        assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
        assertEquals("M-0042", read.getText());
    }

    /** The config picks the engine: Belritra until its deadline, then the backup type; no config is ZXing. */
    @Test
    public void configPicksTheEngine() throws Exception {
        assertTrue(scanner(Arguments.createMap()) instanceof ZXingScannerView);
        config(BELRITRA);
        assertTrue(scanner(Arguments.createMap()) instanceof BelritraScannerView);
        // Deadline passed and no backup type: back to ZXing.
        config("{\"barcodeScannerView\":{\"barcodeScannerType\":\"belritra\",\"belritraDeadLine\":\"20000101\"}}");
        assertTrue(scanner(Arguments.createMap()) instanceof ZXingScannerView);
        // Deadline passed with a backup type: the backup (belritra) is used even though the
        // primary type is wscan.
        config("{\"barcodeScannerView\":{\"barcodeScannerType\":\"wscan\",\"postBarcodeScannerType\":\"belritra\",\"belritraDeadLine\":\"20000101\"}}");
        assertTrue(scanner(Arguments.createMap()) instanceof BelritraScannerView);
    }

    /** The ZXing engine reports only a code inside the scan area (here the top half of the view). */
    @Test
    public void codeOutsideTheScanAreaIsNotReported() throws Exception {
        scanner(area(0, 0, 1, 0.5));
        // The QR spans y 400..599 of the 640-high scene, below the half line at 320. The next one
        // spans y 40..239, inside the area.
        assertEquals("[]", scan(scene(BarcodeFormat.QR_CODE, "below", 140, 400, 200)).toString());
        assertTrue(scan(scene(BarcodeFormat.QR_CODE, "above", 140, 40, 200)).toString().contains("\"data\":\"above\""));
    }

    /** The ZXing engine reports the formats it enables (EAN-13) and not others (PDF417). */
    @Test
    public void symbologyThatIsNotEnabledIsNotReported() throws Exception {
        scanner(Arguments.createMap());
        // Both codes are 400 wide at x 40..439. Only the enabled EAN-13 may be reported.
        assertEquals("[]", scan(scene(BarcodeFormat.PDF_417, "jumbo-0042", 40, 200, 400)).toString());
        assertTrue(scan(scene(BarcodeFormat.EAN_13, "5901234123457", 40, 200, 400)).toString()
                .contains("\"data\":\"5901234123457\",\"type\":\"EAN13\""));
    }

    /** The Belritra engine's licence check refuses the app's key: its picker shows the refusal and reports no code. */
    @Test
    public void belritraEngineRefusesTheAppKey() throws Exception {
        config(BELRITRA);
        ViewGroup scanner = (ViewGroup) scanner(Arguments.createMap());
        assertTrue(scanner instanceof BelritraScannerView);
        assertEquals("[]", scan(scene(BarcodeFormat.QR_CODE, "jumbo-0042", 140, 200, 200)).toString());
        // The refusal is the scanner's last child; its first child holds the text.
        ViewGroup refusal = (ViewGroup) scanner.getChildAt(scanner.getChildCount() - 1);
        assertEquals("The app key is not licensed: no scanning.", ((TextView) refusal.getChildAt(0)).getText().toString());
    }
}
