/*
 * Exposes push registration tokens to JavaScript as RNXPushCenter and, through a scheme route,
 * shows them in a dialog. getUsablePushInfo resolves a list of push-type and token pairs.
 * initialize registers the shell_info/getToken route, whose handler posts showTokenDialog to the
 * main thread. The dialog task waits until an RNXActivity is on top, then lists every token and
 * offers to copy them.
 */
package com.obdetro.react.modules.push;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import cn.com.everyphant.jumbo.android.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.react.modules.scheme.SchemeRouter;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;

import java.util.Map;

import app.push.MessageCenter;

/**
 * 推送服务,也可用来提供一些shell相关的信息
 */
public class PushCenterModule extends ReactContextBaseJavaModule {

    public PushCenterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXPushCenter";
    }

    @ReactMethod
    public void getUsablePushInfo(final Promise promise) {
        // Runs on a separate thread because awaitRegistrationIds may block while waiting for
        // tokens, which would otherwise hold up the bridge call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等待获取 token
                Map<String, String> map = MessageCenter.getInstance().awaitRegistrationIds(1000L);
                WritableArray array = Arguments.createArray();
                // Each map entry becomes {pushType, token}; an empty map resolves an empty array.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    WritableMap map1 = Arguments.createMap();
                    map1.putString("pushType", entry.getKey());
                    map1.putString("token", entry.getValue());
                    array.pushMap(map1);
                }
                promise.resolve(array);
            }
        }).start();
    }

    @Override
    public void initialize() {
        SchemeRouter.register(RNXGlobalConfig.scheme + "://shell_info/getToken", new SchemeRouter.Callback() {
            @Override
            public boolean handle(Uri uri, String host) {
                HandlerUtil.getMainHandler().post(showTokenDialog);
                // Returning true reports the URI as handled; neither uri nor host is read.
                return true;
            }
        });
    }

    /**
     * Posted to the main handler, since the dialog needs the foreground activity to attach to.
     */
    Runnable showTokenDialog = new Runnable() {
        @Override
        public void run() {
            if (!(ActivityStackUtil.getTopActivity() instanceof RNXActivity)) {
                // Re-posts itself every 500 ms, with no retry limit, until an RNXActivity is on
                // top.
                HandlerUtil.getMainHandler().postDelayed(this, 500L);
                return;
            }
            Map<String, String> map = MessageCenter.getInstance().awaitRegistrationIds(1000L);
            // Joins entries as key:value lines: for example, two types give "a:t1\nb:t2" with no
            // trailing newline.
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(entry.getKey());
                builder.append(":");
                builder.append(entry.getValue());
            }
            final String tokenText = builder.toString();
            new AlertDialog.Builder(ActivityStackUtil.getTopActivity(), R.style.Theme_ReactNative_AppCompat_Light)
                    .setTitle("Push Token Info")
                    .setMessage(tokenText)
                    .setPositiveButton("复制Token", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager clipboard = (ClipboardManager) ApplicationUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The whole text is copied, every line, not a single token.
                            ClipData clip = ClipData.newPlainText(null, tokenText);
                            clipboard.setPrimaryClip(clip);
                            ToastUtil.show(Toast.makeText(getReactApplicationContext(), "已复制", Toast.LENGTH_LONG));
                        }
                    })
                    .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    };
}
