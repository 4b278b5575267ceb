/*
 * Bridges a native barcode library to React Native as RNXBarcodeManager. Each bridge method first
 * calls checkOrLoad, which loads the bcmodule library once and normally makes other callers wait
 * until loading ends. It then calls a static native method with the app-private work directory.
 * genBarcode turns the native result into a resolved numeric code or a rejection with an error
 * code. getContent returns native bytes as Base64, and saveContent passes decoded Base64, or the
 * literal delete, down to native storage.
 */
package com.obdetro.react.modules.qrcode;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.uelog.ServerTimeHolder;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarcodeModule extends ReactContextBaseJavaModule {
    @Override
    public String getName() {
        return "RNXBarcodeManager";
    }

    public static final String BARCODE_TIME = "BarCodeGenConsumingTime";
    public final static String BARCODE_TAG = "BarcodeModule";
    private static final String BARCODE_DEFAULT_ERROR_CODE = "-50001";
    private static final String BARCODE_NULL_POINTER_ERROR_CODE = "-50002";
    private static final String BARCODE_TOO_LONG_ERROR_CODE = "-50003";
    /**
     * The count encodes three states: 2 means nobody has started loading, 1 means a load is in
     * progress, and 0 means it has finished, whether or not it succeeded.
     */
    public final CountDownLatch latch = new CountDownLatch(2);

    public BarcodeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        workDir = getWorkDir();

        // Starts loading off the calling thread, so a later bridge call usually finds the library
        // ready.
        PerformanceTrace.runInBackground(new Runnable() {
            @Override
            public void run() {
                checkOrLoad();
            }
        }, "LoadBarCode");
    }

    // The first caller loads the native library; later callers wait until it is done.
    private void checkOrLoad() {
        long count;
        synchronized (latch) {
            count = latch.getCount();
            // Reading and decrementing under the lock lets exactly one thread observe 2 and become
            // the loader.
            if (count == 2) {
                latch.countDown();
            }
        }

        if (count == 0) {
            return;
        }
        if (count == 1) {
            try {
                // If interrupted, this returns before the load has finished.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return;
        }

        PerformanceTrace.beginSection("bcmoduleLoadSo");
        try {
            System.loadLibrary("bcmodule");
        } catch (Throwable e) {
            try {
                LogManager.error(BARCODE_TAG, ThrowableFormatter.formatThrowable(e));
            } finally {
                // The count drops even when loading fails, so callers waiting in await are
                // released rather than blocked forever.
                latch.countDown();
                PerformanceTrace.endSection();
            }

            return;
        }

        latch.countDown();
        PerformanceTrace.endSection();
    }

    private File workDir;

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits; null and empty strings are
     * rejected.
     */
    private boolean isAllDigit(String input) {
        if (input == null || input.length() <= 0)
            return false;
        for (int i=0; i<input.length(); i++) {
            if (!Character.isDigit(input.charAt(i)))
                return false;
        }

        return true;
    }

    @ReactMethod
    public void genBarcode(String uid, Promise promise) {
        checkOrLoad();

        // Estimated server time in whole seconds, narrowed to int.
        int time = (int) (ServerTimeHolder.estimateServerTime() / 1000);
        long start = System.currentTimeMillis();
        String code = genBarcode(uid, getWorkDir().getAbsolutePath(), time);
        String consumeTime = (System.currentTimeMillis() - start) + "ms";

        // Only a non-empty string of digits counts as success. Failures are classified as follows:
        // null gives -50002, and 512 or more characters gives -50003. Otherwise the first signed
        // integer in the text becomes the code, so "err -7 x" rejects with -7. Text without a
        // number, including an empty string, gives -50001.
        if (code == null || code.length() == 0 || !isAllDigit(code)) {
            String msg;
            if (code == null) {
                code = BARCODE_NULL_POINTER_ERROR_CODE;
                msg = "gen return null";
            } else if (code.length() >= 512) {
                code = BARCODE_TOO_LONG_ERROR_CODE;
                msg = "gen return too large";
            } else {
                code = getNumber(code);

                if (TextUtils.isEmpty(code)) {
                    code = BARCODE_DEFAULT_ERROR_CODE;
                }
                msg = "gen result:" + code;
            }
            UELogHelper.getInstance().saveNativeKeyValue(BARCODE_TAG, "fail,time:"+time+", msg:"+msg);
            UELogHelper.getInstance().saveNativeKeyValue(BARCODE_TIME, "fail:"+consumeTime);
            LogManager.info("Barcode", "fail cost time:" + consumeTime);
            promise.reject(code, msg);
        } else {
            UELogHelper.getInstance().saveNativeKeyValue(BARCODE_TAG, "success, time:"+time+", barcode:"+code);
            UELogHelper.getInstance().saveNativeKeyValue(BARCODE_TIME, "success:"+consumeTime);
            LogManager.info("Barcode", "success cost time:" + consumeTime);
            promise.resolve(code);
        }
    }

    @ReactMethod
    public void getContent(String barcode, String openUid, Promise promise) {
        checkOrLoad();

        if (TextUtils.isEmpty(barcode)) {
            promise.reject("fail", "uid is empty");
            return;
        }
        if (!isAllDigit(barcode)) {
            promise.reject("fail", "uid not all digit..");
            return;
        }

        // A null result and an empty array are both treated as failure below.
        byte[] bytes = getContent(getWorkDir().getAbsolutePath(), barcode, "");

        if (bytes != null && bytes.length > 0) {
            promise.resolve(Base64.encodeToString(bytes, Base64.DEFAULT));
        } else {
            UELogHelper.getInstance().saveNativeKeyValue(BARCODE_TAG, "get fail");
            promise.reject("fail", "get fail");
        }
    }

    public String getNumber(String message) {
        // Matches an optional minus sign followed by digits; only the first match is returned, or
        // an empty string if there is none.
        Pattern p = Pattern.compile("-?\\d+");
        Matcher m = p.matcher(message);
        if (m.find()) {
            return m.group(0);
        }
        return "";
    }

    public File getWorkDir() {
        if (workDir == null) {
            // Created lazily under the app's private storage, and recreated below if it has been
            // deleted since.
            workDir = getReactApplicationContext().getDir("token_dir", Context.MODE_PRIVATE);
        }
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        return workDir;
    }

    @ReactMethod
    public void saveContent(String tokenList, Promise promise) {
        checkOrLoad();

        byte[] data = new byte[0];

        if ("delete".equals(tokenList)) {
            // The literal delete is sent as its own bytes. Any other input is treated as Base64,
            // and undecodable input leaves an empty array that is still passed to the native save.
            data = tokenList.getBytes();
        } else {
            try {
                data = Base64.decode(tokenList, Base64.DEFAULT);
            } catch (Exception e) {
            }
        }

        boolean result = saveContent(data, getWorkDir().getAbsolutePath());
        if (result) {
            promise.resolve("succ");
        } else {
            UELogHelper.getInstance().saveNativeKeyValue(BARCODE_TAG, "save fail");
            promise.reject("fail", "save fail");
        }
    }

    /**
     * Implemented in the bcmodule library; checkOrLoad must have run before any of these is
     * called.
     */
    public static native String genBarcode(String openId, String savePath, int time);

    public static native byte[] getContent(String path, String barcode, String openUid);

    public static native boolean saveContent(byte[] content, String path);
}
