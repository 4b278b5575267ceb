package com.obdetro.react.modules.shell;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs a shell command as the app's user and resolves {exitCode, output} (stdout and stderr).
 */
public class AndroidShellModule extends ReactContextBaseJavaModule {

    public AndroidShellModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXAndroidShell";
    }

    @ReactMethod
    public void exec(final String command, final Promise promise) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = process.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    WritableMap result = Arguments.createMap();
                    result.putInt("exitCode", process.waitFor());
                    result.putString("output", out.toString("UTF-8"));
                    promise.resolve(result);
                } catch (Exception e) {
                    promise.reject("E_SHELL", e.getMessage(), e);
                }
            }
        }, "AndroidShell").start();
    }
}
