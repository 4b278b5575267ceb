/*
 * Forwards WeChat responses to JavaScript. Each module initialization registers its React
 * context's event emitter in a static list of weak references and initializes WXApiManager. The
 * static sendRespToJs needs no module instance: it prunes emitters that have been collected and
 * emits an "rnxSendMessageToWXResp" event through each one that remains.
 */
package com.obdetro.react.modules.wxshare;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WXShareEmitter extends ReactContextBaseJavaModule {
  private RCTDeviceEventEmitter mEventEmitter;
  /**
   * Static, so every module instance and React context shares this list; weak references let an
   * emitter from a torn-down context be garbage-collected instead of being held here.
   */
  private static List<WeakReference<RCTDeviceEventEmitter>> list = new ArrayList<>();

  public WXShareEmitter(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  private static void cleanList() {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).get() == null) {
        // Stepping the index back re-examines the element that shifted into slot i, so consecutive
        // cleared entries are all removed.
        list.remove(i--);
      }
    }
  }

  public static void sendRespToJs(BaseResp baseResp) {
    cleanList();

    for (WeakReference<RCTDeviceEventEmitter> ref : list) {
      RCTDeviceEventEmitter er = ref.get();

      // The map is built inside the loop, so each emitter gets its own map. errCode is sent under
      // the key "errorCode".
      WritableMap map = Arguments.createMap();
      map.putInt("type",baseResp.getType());
      map.putInt("errorCode", baseResp.errCode);
      map.putString("errStr", baseResp.errStr);
      map.putString("openId", baseResp.openId);
      er.emit("rnxSendMessageToWXResp",map);
    }

  }

  @Override
  public void initialize() {
    mEventEmitter = getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class);
    list.add(new WeakReference<>(mEventEmitter));
    // Pruning right after adding stops stale entries from piling up when contexts are recreated.
    cleanList();

    WXApiManager.init(getReactApplicationContext());
  }

  @Override
  public String getName() {
    return "RNXWXShare";
  }
}
