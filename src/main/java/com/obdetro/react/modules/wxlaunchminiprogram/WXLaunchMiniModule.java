/*
 * Launches a WeChat mini program from JavaScript and forwards WeChat requests and launch responses
 * back as device events. Each module instance, on initialize, takes the JS device event emitter
 * and appends a weak reference to a static list shared by all instances. The static sendReqToJS
 * and sendRespToJs first prune emitters that have been collected, then emit to each remaining one.
 * launchMiniProgram builds the request and resolves or rejects its promise by whether sendReq
 * accepted it.
 */
package com.obdetro.react.modules.wxlaunchminiprogram;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.obdetro.react.modules.wxshare.WXShareSender;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 微信打开小程序
 */

public class WXLaunchMiniModule extends ReactContextBaseJavaModule {

    public static String NAME = "RNXWXLaunchMiniProgram";

    private RCTDeviceEventEmitter mEventEmitter;
    /**
     * Weak references let an emitter from a torn-down React context be garbage collected; the
     * empty entries it leaves are pruned by cleanList.
     */
    private static List<WeakReference<RCTDeviceEventEmitter>> list = new ArrayList<>();


    public WXLaunchMiniModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Removes entries whose referent is gone; stepping i back after a removal keeps the element
     * that shifted into slot i from being skipped. Example: with entries A (collected) and B,
     * removing index 0 moves B to index 0, and i-- makes the next pass check it.
     */
    private static void cleanList() {
        for (int i = 0; i < list.size(); i++) {
            WeakReference<RCTDeviceEventEmitter> weakReference = list.get(i);
            if (weakReference.get() == null) {
                list.remove(i);
                i--;
            }
        }
    }

    public static void sendReqToJS(BaseReq req) {
        cleanList();
        for (WeakReference<RCTDeviceEventEmitter> weakReference : list) {
            RCTDeviceEventEmitter eventEmitter = weakReference.get();
            // A new map is built for each emitter, so every registered React context receives the
            // type and openId under rnxShowMessageFromWXReq.
            WritableMap writableMap = Arguments.createMap();
            writableMap.putInt("type", req.getType());
            writableMap.putString("openId", req.openId);
            eventEmitter.emit("rnxShowMessageFromWXReq", writableMap);
        }
    }

    /**
     * Response counterpart of sendReqToJS, adding the error code under the key errorCode plus
     * errStr, sent as rnxLaunchMiniProgramResp.
     */
    public static void sendRespToJs(BaseResp resp){
        cleanList();
        for (WeakReference<RCTDeviceEventEmitter> weakReference : list) {
            RCTDeviceEventEmitter eventEmitter = weakReference.get();
            WritableMap writableMap = Arguments.createMap();
            writableMap.putInt("type", resp.getType());
            writableMap.putInt("errorCode", resp.errCode);
            writableMap.putString("errStr", resp.errStr);
            writableMap.putString("openId", resp.openId);
            eventEmitter.emit("rnxLaunchMiniProgramResp", writableMap);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void initialize() {
        mEventEmitter = getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class);
        // An emitter is appended on every initialize, so the list grows with each new module
        // instance until older emitters are collected and pruned.
        list.add(new WeakReference<>(mEventEmitter));
        cleanList();
        // Initializes the shared WeChat API here, since launchMiniProgram calls getApi without
        // calling init itself.
        WXApiManager.init(getReactApplicationContext());
    }

    @ReactMethod
    public void launchMiniProgram(String username, String path, int miniprogramType, Promise resultCall) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = username;
        req.path = path;
        req.miniprogramType = miniprogramType;
        // The transaction is a tag built by WXShareSender from the prefix mini_program.
        req.transaction = WXShareSender.appendTimestamp("mini_program");

        // Resolving only reflects that sendReq accepted the request, not what happened inside
        // WeChat; a refusal rejects with code 0.
        if (!WXApiManager.getApi().sendReq(req)) {
            resultCall.reject("0", "Launch mini program fail");
        } else {
            resultCall.resolve("succ");
        }
    }
}
