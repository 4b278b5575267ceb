/*
 * Bridges the JavaScript module "GlobalHeaderModule" to the GlobalHeaderManager singleton,
 * converting bridge maps and arrays to Java collections and back and settling each call's Promise.
 * Header add and remove calls reject with code "1001" on empty input and otherwise resolve with
 * "succ". The getters resolve with copies of the current headers or whitelist.
 */
package com.obdetro.react.modules.globalheader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bridge.ArgumentsExt;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局Header module，主要完成修改或添加http请求头的功能
 */
public class GlobalHeaderModule extends ReactContextBaseJavaModule {

    private static final String TAG = "GlobalHeaderModule";

    public GlobalHeaderModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override @NonNull public String getName() {
        // 给js层的module的别名
        return TAG;
    }

    /**
     * 添加或替换header
     */
    @ReactMethod public void addHeaders(ReadableMap headers, Promise promise) {
        Map<String, String> targetHeaders = new HashMap<>();
        HashMap<String, Serializable> map = ArgumentsExt.readableMapToHashMap(headers);
        // Rejects before the manager is touched, so an empty map changes no headers.
        if (map == null || map.isEmpty()) {
            promise.reject("1001", "headers is empty");
            return;
        }

        for (Map.Entry<String, Serializable> stringObjectEntry : map.entrySet()) {
            // Every value becomes text by string concatenation: a Boolean true is stored as "true"
            // and a null value as the text "null".
            targetHeaders.put(stringObjectEntry.getKey(), stringObjectEntry.getValue() + "");
        }
        GlobalHeaderManager.getInstance().addHeaders(targetHeaders);
        promise.resolve("succ");
    }

    /**
     * 删除请求头header
     */
    @ReactMethod public void removeHeaders(ReadableArray names, Promise promise) {
        if (names == null || names.size() == 0) {
            promise.reject("1001", "names is empty");
            return;
        }

        // Elements are turned into text the same way, so a null element removes a header named
        // "null".
        for (Object name : names.toArrayList()) {
            GlobalHeaderManager.getInstance().removeHeader(name + "");
        }
        promise.resolve("succ");
    }

    /**
     * 获取全局header
     */
    @ReactMethod public void getHeaders(Promise promise) {
        Map<String, String> headers = GlobalHeaderManager.getInstance().getHeaders();
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, String> stringStringEntry : headers.entrySet()) {
            map.putString(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        promise.resolve(map);
    }

    /**
     * 添加白名单
     */
    @ReactMethod public void addWhiteHost(String host, Promise promise) {
        // The manager's addWhiteHost returns true in every case, so this resolves "succ" even when
        // the host is already listed.
        boolean b = GlobalHeaderManager.getInstance().addWhiteHost(host);
        if (b) {
            promise.resolve("succ");
        } else {
            promise.reject("-1001", "fail");
        }
    }

    /**
     * 移除指定白名单
     */
    @ReactMethod public void removeWhiteHost(String host, Promise promise) {
        // Resolves "succ" even when the host was not listed, because removeWhiteHost returns true
        // in every case.
        boolean b = GlobalHeaderManager.getInstance().removeWhiteHost(host);
        if (b) {
            promise.resolve("succ");
        } else {
            promise.reject("-1001", "fail");
        }
    }

    /**
     * 获取白名单
     */
    @ReactMethod public void getWhiteHost(Promise promise) {
        WritableArray array = Arguments.createArray();
        // This is a copy in list order, so later whitelist changes do not alter the array sent to
        // JavaScript.
        List<String> whiteHosts = GlobalHeaderManager.getInstance().getWhiteHosts();
        for (String w:whiteHosts) {
            array.pushString(w);
        }
        promise.resolve(array);
    }
}
