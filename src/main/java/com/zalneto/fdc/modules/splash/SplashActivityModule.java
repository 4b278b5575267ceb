/*
 * React Native module, exposed as RNXSplashConfigManager, that stores a list of splash images as
 * JSON in the default preferences under "splash_image". clearSplashImage reads the saved list,
 * blanks the preference and deletes each listed file that exists. setSplashImage first runs that
 * clear with a promise of its own, then builds a new list from the JavaScript array and saves it.
 * Both resolve with "succ".
 */
package com.zalneto.fdc.modules.splash;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.react.utils.JsonUtils;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SplashActivityModule extends ReactContextBaseJavaModule {
    private static final String TAG = "SplashActivityModule";
    private static final String SPLASH_IMAGE = "splash_image";

    public SplashActivityModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXSplashConfigManager";
    }


    @ReactMethod
    public void clearSplashImage(Promise promise) {
        // 删除本地文件和配置文件吧
        String splashConfigData = PreferenceUtil.getDefaultString(SPLASH_IMAGE, "");
        // Cleared before parsing, so the old config is gone even if it cannot be parsed.
        PreferenceUtil.putDefaultString(SPLASH_IMAGE, "");
        List<SplashImage> splashImageList = null;
        try {
            ObjectMapper objectMapper = JsonMapperHolder.getMapper();
            // Any IOException leaves the list null, which is then treated as empty, so no files
            // are deleted.
            splashImageList = objectMapper.readValue(splashConfigData, objectMapper.getTypeFactory().constructParametricType(ArrayList.class, SplashImage.class));
        } catch (IOException e) {
        }
        if (splashImageList == null) {
            splashImageList = new ArrayList<>();
        }
        for (SplashImage splashImage : splashImageList
                ) {
            String f = splashImage.getFilePath();
            File file = new File(f);
            if (file.exists()) {
                FileUtil.deleteFile(file);
            }
        }

        promise.resolve("succ");
    }


    @ReactMethod
    public void setSplashImage(ReadableArray images, Promise promise) {

        // Removes the old files and config before the new list is saved; the outcome of this clear
        // is not passed to the caller's promise.
        clearSplashImage(new PromiseImpl(null, null));

        List<SplashImage> splashImageList = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            SplashImage image = new SplashImage();
            ReadableMap map = images.getMap(i);
            // An entry lacking filePath, startTime or endTime, or holding null in any of them, is
            // skipped without error.
            if (!(!map.hasKey("filePath") || map.isNull("filePath") || !map.hasKey("startTime") || !map.hasKey("endTime") || map.isNull("startTime") || map.isNull("endTime"))) {

                LogManager.logInfo(TAG, map.toString());
                String filePath = map.getString("filePath");
                double startTime = map.getDouble("startTime");
                double endTime = map.getDouble("endTime");
                image.setFilePath(filePath);
                // The cast drops the fraction, so 1500.7 becomes 1500.
                image.setStartTime((long) startTime);
                image.setEndTime((long) endTime);
                splashImageList.add(image);
            }
        }
        String jsonString = JsonUtils.toJson(splashImageList);
        LogManager.logInfo(TAG, "get value: " + jsonString);

        // 保存配置
        PreferenceUtil.putDefaultString(SPLASH_IMAGE, jsonString);

        promise.resolve("succ");
    }

}
