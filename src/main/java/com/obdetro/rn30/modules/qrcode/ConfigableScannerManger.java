package com.obdetro.rn30.modules.qrcode;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.modules.qrcode.BelritraScannerManger;
import com.obdetro.react.modules.qrcode.BelritraScannerView;
import com.obdetro.react.modules.qrcode.IScanner;
import com.obdetro.rn30.modules.qrcode.zxing.ZXingScannerViewManager;
import com.evsafen.config.ConfigCenter;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * rn30 twin: creates either a Belritra or a ZXing scanner view, and passes props and commands on
 * through IScanner.
 */
public class ConfigableScannerManger extends ViewGroupManager<ViewGroup> {
    private static final String TAG = "ConfigableScannerManger";
    private static final String REACT_CLASS = "RNBarcodeScannerView";
    private static final int COMMAND_START_SCANNING = 1;
    private static final int COMMAND_STOP_SCANNING = 2;
    private static final int COMMAND_SAVE_FRAME = 3;
    private static final int COMMAND_STOP_SAVE_FRAME = 4;

    private IScanner castToScanner(ViewGroup view) {
        if (!(view instanceof IScanner)) {
            // Every prop and command needs a view implementing IScanner; any other view makes this
            // throw.
            throw new IllegalArgumentException(TAG + " need an viewgroup which implement IScanner interface");
        }

        return (IScanner) view;
    }

    /**
     * args must hold a directory path at index 0; a null args array throws.
     */
    private void saveSuccessFrame(ViewGroup view, @Nullable ReadableArray args) {
        IScanner scanner = castToScanner(view);

        if (args != null) {
            String path = args.getString(0);
            File file = new File(path);
            // Makes the directory if needed; the path is accepted only if it then exists as a
            // directory.
            file.mkdirs();
            if (file.isDirectory()) {
                scanner.setSaveSuccessFrame(file.getAbsolutePath());
            } else {
                throw new IllegalArgumentException("无效的文件夹路径:"+path);
            }
        } else {
            throw new NullPointerException("args不能为null");
        }
    }

    private void startScanning(ViewGroup view) {
        IScanner scanner = castToScanner(view);
        scanner.startScanning();
    }

    @Override
    public void addView(ViewGroup parent, View child, int index) {
        // Children go one slot higher, so index 0 stays with the scanner's own first child.
        parent.addView(child, index + 1);
    }

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        // JS sends commands by these names; the ids map back to the cases in receiveCommand, so
        // the two must stay in step.
        return MapBuilder.of(
                "start",
                COMMAND_START_SCANNING,
                "stop",
                COMMAND_STOP_SCANNING,
                "saveSuccessFrame",
                COMMAND_SAVE_FRAME,
                "stopSaveFrame",
                COMMAND_STOP_SAVE_FRAME
        );
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(ViewGroup view, @Nullable String cameraType) {
        if (cameraType != null) {
            // A null camera type is ignored and the view keeps its current camera.
            IScanner scanner = castToScanner(view);
            scanner.setCameraType(cameraType);
        }
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(ViewGroup view, ReadableMap logoPositionMap) {
        // A null map leaves the logo position as it was.
        if (logoPositionMap == null) {
            return;
        }
        // The map must contain both x and y, or reading them throws.
        double logoPositionX = logoPositionMap.getDouble("x");
        double logoPositionY = logoPositionMap.getDouble("y");
        IScanner scanner = castToScanner(view);
        scanner.setLogoPosition(logoPositionX, logoPositionY);
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(ViewGroup view, ReadableMap scanAreaMap) {
        if (scanAreaMap == null) {
            return;
        }
        // All four keys x, y, width and height are required; a missing one throws when read.
        double rectX = scanAreaMap.getDouble("x");
        double rectY = scanAreaMap.getDouble("y");
        double rectWidth = scanAreaMap.getDouble("width");
        double rectHeight = scanAreaMap.getDouble("height");
        IScanner scanner = castToScanner(view);
        scanner.setScanArea(rectX, rectY, rectWidth, rectHeight);
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(ViewGroup view, @Nullable String torchMode) {
        if (torchMode != null) {
            IScanner scanner = castToScanner(view);
            scanner.setTorchMode(torchMode);
        }
    }

    /**
     * The prop is a primitive, so there is no null check; an unset prop arrives as 0.
     */
    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(ViewGroup view, double zoomScaled) {
        IScanner scanner = castToScanner(view);
        scanner.setZoomScaled(zoomScaled);
    }

    @Override
    public ViewGroup createViewInstance(ThemedReactContext reactContext) {
        LogManager.debug(TAG, "createViewInstance");

        // The config is read once per new view, so a change applies only to views made afterwards.
        JSONObject config = ConfigCenter.getInstance().getJSONObject("barcodeScannerView");
        // Used when no config is present or the deadline cannot be parsed.
        String viewType = "wscan";
        if (config != null) {
            // Missing keys fall back to belritra before the deadline and wscan after it.
            String supplyType = config.optString("barcodeScannerType", "belritra");
            String backupType = config.optString("postBarcodeScannerType", "wscan");
            String deadLine = config.optString("belritraDeadLine", "20180111");
            // Use the primary scanner until the deadline, the backup one afterwards
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            try {
                // The deadline parses as the midnight that starts that day, in the default time
                // zone.
                Date deadDate = format.parse(deadLine);
                // Before the deadline the primary type is used; on and after it, the backup type.
                boolean before = deadDate.after(new Date());
                viewType = before ? supplyType : backupType;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        ViewGroup resultView = null;

        // Matched without regard to case; any value other than belritra falls back to the ZXing
        // view.
        if ("belritra".equalsIgnoreCase(viewType)) {
            LogManager.debug(TAG, "createViewInstance 使用Scandit方案");
            // The Belritra view comes from a manager instance made only for this call.
            BelritraScannerView belritraView = new BelritraScannerManger().createViewInstance(reactContext);
            resultView = belritraView;
            // The Belritra logo is hidden on the overlay here as well as in the Belritra manager.
            belritraView.getOverlayView().setProperty("drawLogo", false);
        } else {
            LogManager.debug(TAG, "createViewInstance 使用Wscan方案");
            // The ZXing view likewise comes from a manager instance made only for this call.
            resultView = new ZXingScannerViewManager().createViewInstance(reactContext);
        }

        return resultView;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public void receiveCommand(ViewGroup root, int commandId, @Nullable ReadableArray args) {
        // Command ids not in the map are ignored silently.
        switch (commandId) {
            case COMMAND_START_SCANNING: {
                // Start and stop take no arguments.
                startScanning(root);
                break;
            }

            case COMMAND_STOP_SCANNING: {
                LogManager.debug("track", "receiveCommand 停止扫描二维码");
                stopScanning(root);
                break;
            }

            // Stopping frame saving needs no arguments; args is passed on but not read.
            case COMMAND_STOP_SAVE_FRAME: {
                stopSaveFrame(root, args);
                break;
            }

            case COMMAND_SAVE_FRAME: {
                saveSuccessFrame(root, args);
                break;
            }
        }
    }

    private void stopSaveFrame(ViewGroup view, @Nullable ReadableArray args) {
        IScanner scanner = castToScanner(view);
        scanner.stopSaveFrame();
    }

    private void stopScanning(ViewGroup view) {
        IScanner scanner = castToScanner(view);
        scanner.stopScanning();
    }
}
