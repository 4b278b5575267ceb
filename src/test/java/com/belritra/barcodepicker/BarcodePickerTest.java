package com.belritra.barcodepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.belritra.recognition.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/** J43: a camera frame holding a QR code is recognized by the scanner engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodePickerTest {

    /** NV21 frame (grey chroma) with the QR code of text drawn at (x, y). */
    private static byte[] frame(String text, int w, int h, int x, int y) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 200);
        for (int j = 0; j < m.getHeight(); j++) {
            for (int i = 0; i < m.getWidth(); i++) {
                nv21[(y + j) * w + x + i] = m.get(i, j) ? (byte) 20 : (byte) 200;
            }
        }
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        return nv21;
    }

    @Test
    public void frameWithQrCodeIsScannedAndStopsTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        BelritraLicense.setAppKey("test-key");

        ScanSettings settings = ScanSettings.create();
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_QR, true);
        BarcodePicker picker = new BarcodePicker(app, settings);
        final List<String> scanned = new ArrayList<>();
        picker.setOnScanListener(new OnScanListener() {
            @Override
            public void didScan(ScanSession session) {
                for (Barcode code : session.getNewlyRecognizedCodes()) {
                    scanned.add(code.getSymbologyName() + ":" + code.getData());
                }
                session.stopScanning();
            }
        });
        picker.startScanning();
        assertTrue(picker.isScanning());
        Camera.Size size = Camera.open(0).getParameters().getPreviewSize();

        picker.onPreviewFrame(new byte[size.width * size.height * 3 / 2], null);
        assertTrue(scanned.isEmpty());
        picker.onPreviewFrame(frame("member-4711", size.width, size.height, 20, 10), null);
        assertEquals(Arrays.asList("qr:member-4711"), scanned);
        assertTrue(!picker.isScanning());
    }
}
