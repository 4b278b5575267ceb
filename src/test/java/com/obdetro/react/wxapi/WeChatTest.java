package com.obdetro.react.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import cn.com.everyphant.jumbo.console.VendorApps;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JsOutput;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.obdetro.react.modules.wxcommon.WXAPIModule;
import com.obdetro.react.modules.wxcommon.WXConfig;
import com.obdetro.react.modules.wxcommon.WXPackage;
import com.obdetro.react.modules.wxlaunchminiprogram.WXLaunchMiniModule;
import com.obdetro.react.modules.wxlogin.WXLoginModule;
import com.obdetro.react.modules.wxpay.WXPayModule;
import com.obdetro.react.modules.wxsign.WXSignModule;
import com.obdetro.tool.RNVersion;
import com.obdetro.tool.VersionHolder;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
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
 * WeChat's calls through the modules WXPackage creates, WeChat absent: requests answer the SDK's "not
 * installed" path, and a response WeChat delivers to the app's entry activities reaches JS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeChatTest {
    private ReactContext context;
    private final List<Object> results = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The version map is private, so reflection marks the "wx" project as RN63 before the
        // manager below builds that project's context.
        Field versions = VersionHolder.class.getDeclaredField("versions");
        versions.setAccessible(true);
        ((Map<String, RNVersion.Version>) versions.get(RNVersion.getVersionHolder())).put("wx", RNVersion.Version.RN63);
        WXConfig.appId = "wx0123456789abcdef";
        WXApiManager.release();
        WXConfig.init(RuntimeEnvironment.getApplication());
        ReactInstanceManager manager = ReactInstanceManager.builder().setProjectId("wx")
                .setApplication(RuntimeEnvironment.getApplication())
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .setJSBundleLoader(new JSBundleLoader() {
                    @Override
                    public String loadScript(JSBundleLoaderDelegate delegate) {
                        // The bundle is only a comment, so no JS runs. What the native side sends
                        // to JS is caught through JsOutput.jsSide below.
                        delegate.loadScriptFromString("/* bundle */", "wx.bundle", false);
                        return "wx.bundle";
                    }
                })
                .addPackage(new WXPackage())
                .build();
        manager.createReactContextInBackground();
        // This runs what context creation posted to the main thread. Before it,
        // getCurrentReactContext can still be null.
        ShadowLooper.idleMainLooper();
        context = manager.getCurrentReactContext();
        JsOutput.jsSide = (module, method, args) -> {
            // every live context's emitter gets the event once
            if (method.equals("emit")) events.add(method + " " + args[0] + " " + JsOutput.json(args[1]));
        };
    }

    @After
    public void stop() {
        // The hook is static, so it is cleared to keep a later test from writing into this test's
        // list.
        JsOutput.jsSide = null;
    }

    /** WeChat answers: its response goes to the app's entry activity, which handles it and finishes. */
    @SuppressWarnings("unchecked")
    private static void weChatAnswers(BaseResp resp) throws Exception {
        Intent intent = VendorApps.fromWeChat(RuntimeEnvironment.getApplication(), resp);
        // The activity class is the intent's target, looked up by name. setup() takes it through
        // to resumed, where it handles the intent.
        Activity entry = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        assertTrue(entry.isFinishing());
    }

    private PromiseImpl promise() {
        // Resolve records its first argument and reject records a line "reject <code> <message>",
        // both into results in call order.
        return new PromiseImpl(args -> results.add(args[0]),
                args -> results.add("reject " + ((ReadableMap) args[0]).getString("code") + " " + ((ReadableMap) args[0]).getString("message")));
    }

    private static WritableMap auth(String state) {
        WritableMap info = Arguments.createMap();
        info.putString("scope", "snsapi_userinfo");
        info.putString("state", state);
        return info;
    }

    @Test
    public void loginAnswersWithWeChatsCode() throws Exception {
        WXLoginModule login = context.getNativeModule(WXLoginModule.class);
        // Without parameters the call answers at once with -2, ahead of the second call's answer.
        login.auth(null, args -> results.add(JsOutput.json(args[0])));
        login.auth(auth("s-1"), args -> results.add(JsOutput.json(args[0])));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code-1";
        resp.state = "s-1";
        weChatAnswers(resp);
        assertEquals("[{\"errCode\":-2}, {\"errCode\":0,\"code\":\"code-1\",\"state\":\"s-1\",\"lang\":null,\"country\":null}]", results.toString());
    }

    @Test
    public void payResultReachesTheCallbackThroughThePayEntry() throws Exception {
        WritableMap order = Arguments.createMap();
        order.putString("prepayId", "wx2014");
        context.getNativeModule(WXPayModule.class).pay(order, args -> results.add(JsOutput.json(args[0])));
        PayResp resp = new PayResp();
        // A cancel (-2) comes back with an empty errString and returnKey, not null.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        weChatAnswers(resp);
        assertEquals("[{\"errCode\":-2,\"errString\":\"\",\"returnKey\":\"\"}]", results.toString());
    }

    @Test
    public void shareResponseIsAnEvent() throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.openId = "o-1";
        weChatAnswers(resp);
        // The TreeSet folds the copies that each live context emits into one line. errorCode is
        // the response's errCode, which is -4 for ERR_AUTH_DENIED.
        assertEquals("[emit rnxSendMessageToWXResp {\"type\":2,\"errorCode\":-4,\"errStr\":null,\"openId\":\"o-1\"}]", new TreeSet<>(events).toString());
    }

    @Test
    public void miniProgramLaunchFailsWithoutWeChatAndItsResponseIsAnEvent() throws Exception {
        context.getNativeModule(WXLaunchMiniModule.class).launchMiniProgram("gh_0001", "pages/index", 0,
                promise());
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "{}";
        weChatAnswers(resp);
        // Without WeChat the launch rejects at once. The response that WeChat delivers later still
        // goes out as an event, not through the promise.
        assertEquals("[reject 0 Launch mini program fail]", results.toString());
        assertEquals("[emit rnxLaunchMiniProgramResp {\"type\":19,\"errorCode\":0,\"errStr\":null,\"openId\":null}]", new TreeSet<>(events).toString());
    }

    @Test
    public void signIsHandedOnAndWeChatIsNotInstalled() {
        context.getNativeModule(WXSignModule.class).signAuth("https://sign.example/contract?id=1",
                promise());
        WXAPIModule api = context.getNativeModule(WXAPIModule.class);
        api.isWXAppInstalled("", args -> results.add(args[0]));
        api.isWXAppSupportAPI("", args -> results.add(args[0]));
        // true is the sign call's resolve. WeChat being absent makes both checks false.
        assertEquals("[true, false, false]", results.toString());
    }

    /** A pending login or payment settles once: a second call answers the first -100, a return without a response -2. */
    @Test
    public void pendingCallbackSettlesOnceAsDuplicateOrCancelled() throws Exception {
        WXLoginModule login = context.getNativeModule(WXLoginModule.class);
        // The second auth answers this first one with -100 and then waits itself.
        login.auth(auth("s-1"), args -> results.add("first " + JsOutput.json(args[0])));
        login.auth(auth("s-2"), args -> results.add("second " + JsOutput.json(args[0])));
        context.getNativeModule(WXPayModule.class).pay(Arguments.createMap(), args -> results.add("pay " + JsOutput.json(args[0])));
        // Resuming the host with no response in hand cancels both pending calls with -2.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // Nothing is pending any more, so this response adds no fourth result.
        weChatAnswers(new SendAuth.Resp());
        assertEquals("[first {\"errCode\":-100}, second {\"errCode\":-2}, pay {\"errCode\":-2,\"errString\":\"\",\"returnKey\":\"\"}]", results.toString());
    }
}
