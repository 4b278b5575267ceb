package com.obdetro.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;
import com.evsafen.sdk.utils.DefaultLogPrinter;
import com.evsafen.sdk.utils.LogManager;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.JsOutput;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.LifecycleState;
import com.obdetro.react.modules.alipay.AlipayModule;
import com.obdetro.react.modules.alipay.AlipayPackage;
import com.obdetro.react.modules.alipay.AlipaySchemeInit;
import com.obdetro.react.modules.scheme.SchemeRouter;
import com.obdetro.react.modules.uppay.UnionPayManager;
import com.obdetro.react.modules.uppay.UnionPayPackage;
import com.obdetro.tool.RNVersion;
import com.obdetro.tool.VersionHolder;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Alipay and UnionPay payments through the modules AlipayPackage and UnionPayPackage create: the billing stand-ins
 * answer unpaid or missing, and the answers Alipay (through the app's scheme) and the UnionPay
 * plug-in (an activity result) give reach JS; then their code mapping and scheme parsing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentsTest {
    private ReactInstanceManager manager;
    private ReactContext context;
    private Activity activity;
    private final List<Object> results = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Project "pay" needs a version entry before the builder below uses that id; the field is
        // reached by reflection.
        Field versions = VersionHolder.class.getDeclaredField("versions");
        versions.setAccessible(true);
        ((Map<String, RNVersion.Version>) versions.get(RNVersion.getVersionHolder())).put("pay", RNVersion.Version.RN63);
        // BEFORE_CREATE keeps the host lifecycle idle until onHostResume with the test activity.
        manager = ReactInstanceManager.builder().setProjectId("pay")
                .setApplication(RuntimeEnvironment.getApplication())
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .setJSBundleLoader(new JSBundleLoader() {
                    @Override
                    public String loadScript(JSBundleLoaderDelegate delegate) {
                        // A fixed script string is loaded instead of a bundle file; the native
                        // modules under test need no JS.
                        delegate.loadScriptFromString("/* bundle */", "pay.bundle", false);
                        return "pay.bundle";
                    }
                })
                .addPackage(new AlipayPackage())
                .addPackage(new UnionPayPackage())
                .build();
        // Context creation runs in the background; idling the main looper lets it finish before
        // getCurrentReactContext reads it.
        manager.createReactContextInBackground();
        ShadowLooper.idleMainLooper();
        context = manager.getCurrentReactContext();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The modules start activities for a result, which needs a resumed current activity.
        manager.onHostResume(activity);
        // the scheme route's log line, without the whole app's log upload behind it
        LogManager.setPrinter(new DefaultLogPrinter() {
            @Override
            public void logKeyValue(String tag, String msg) {
                Log.i(tag, msg);
            }
        });
        // Signing results come back as URLs with this scheme, so it is set before registerScheme.
        AlipaySchemeInit.scheme = "blibee-jumbo";
        AlipaySchemeInit.registerScheme(RuntimeEnvironment.getApplication());
    }

    @After
    public void restore() {
        // Puts a plain printer back so the overriding one does not carry into other tests.
        LogManager.setPrinter(new DefaultLogPrinter());
    }

    private PromiseImpl promise() {
        // Resolve records the first argument as JSON; reject records "reject <code> <message>",
        // the form the assertions compare.
        return new PromiseImpl(args -> results.add(JsOutput.json(args[0])),
                args -> results.add("reject " + ((ReadableMap) args[0]).getString("code") + " " + ((ReadableMap) args[0]).getString("message")));
    }

    private void settle(int count) throws InterruptedException {
        // Waits for count results, at most 250 rounds of 20 ms (about 5 s); it never fails itself,
        // the caller's size check does.
        for (int i = 0; i < 250 && results.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Another app as installing it makes it known to Android: its package and one activity taking the filter's intents. */
    private static void install(String pkg, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // versionName "1.0" and the default versionCode 0 appear in getInstalledPackageInfo's
        // answer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static void installAlipay() {
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // The payment app counts as installed when something takes ACTION_VIEW intents with the
        // "alipays" scheme.
        view.addDataScheme("alipays");
        install("com.eg.android.AlipayGphone", view);
    }

    private static void installUnionPayPlugIn() {
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        // The plug-in is found as a launcher activity in its package.
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.unionpay.uppay", main);
    }

    /** The plug-in the app started for a result finishes with this result, which the activity hands to React. */
    private Intent plugInAnswers(int resultCode, Intent data) {
        // Each call takes the next activity started for a result, so calls pair with startPay
        // calls in order; the request code goes back unchanged so the module can match it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        manager.onActivityResult(activity, started.requestCode, resultCode, data);
        return started.intent;
    }

    @Test
    public void alipayAnswersUnpaidAndTheSignedAuthorizationComesBackThroughTheScheme() throws Exception {
        AlipayModule alipay = context.getNativeModule(AlipayModule.class);
        // With the app absent, payment answers resultStatus 6001 through the callback.
        alipay.alipay("app_id=2015052600090779&biz_content=%7B%7D", args -> results.add(JsOutput.json(args[0])));
        settle(1);
        // Before the install this answers false, after it the next call answers true.
        alipay.isAlipayInstall(promise());
        installAlipay();
        alipay.isAlipayInstall(promise());
        alipay.avoidPasswordPaymentSignedAuthorization("alipay_sdk=x&sign_scene=INDUSTRY", promise());
        // The signing call stays pending: three results until the scheme brings the fourth.
        ShadowLooper.idleMainLooper();
        assertEquals(3, results.size());
        SchemeRouter.getInstance().handleScheme("blibee-jumbo://signedAuthorizationResult?is_success=T&agreement_no=A-1", null);
        assertEquals("[{\"resultStatus\":\"6001\",\"result\":\"\",\"memo\":\"user cancelled: no Alipay app or cashier is reachable\"}, false, true,"
                + " {\"is_success\":\"T\",\"agreement_no\":\"A-1\"}]", results.toString());
    }

    @Test
    public void unionPayStartsItsPlugInWhenInstalledAndItsResultReachesJs() throws Exception {
        UnionPayManager unionPay = context.getNativeModule(UnionPayManager.class);
        // No plug-in installed: rejects fail PLUGIN_NOT_FOUND.
        unionPay.startPay("tn-1", "01", promise());
        settle(1);
        // Before the install getSEPayInfo rejects 1001 and isPaymentAppInstalled answers false.
        unionPay.getSEPayInfo(promise());
        unionPay.isPaymentAppInstalled(promise());
        installUnionPayPlugIn();
        // Only the installed one of the two names is listed.
        unionPay.getInstalledPackageInfo(Arguments.fromJavaArgs(new Object[]{"com.unionpay.uppay", "com.unionpay"}), promise());
        unionPay.startPay("tn-2", "00", promise());
        ShadowLooper.idleMainLooper();
        // result_data is parsed into a data object next to pay_result's code.
        Intent started = plugInAnswers(Activity.RESULT_OK, new Intent().putExtra("pay_result", "success").putExtra("result_data", "{\"sign\":\"s-1\"}"));
        assertEquals("com.unionpay.uppay tn-2", started.getComponent().getPackageName() + " " + started.getStringExtra("tn"));
        assertEquals("[reject fail PLUGIN_NOT_FOUND, reject 1001 {\"errorCode\":\"-1\",\"errorDesc\":\"UnionPay payment plugin not installed\"}, false,"
                + " [{\"packageName\":\"com.unionpay.uppay\",\"versionName\":\"1.0\",\"versionCode\":0}], {\"code\":\"success\",\"data\":{\"sign\":\"s-1\"}}]",
                results.toString());
    }

    /** pay_result becomes code and result_data (JSON) data; no extras give an empty code, data that isn't JSON rejects 1010. */
    @Test
    public void unionPayResultCodeMapping() throws Exception {
        installUnionPayPlugIn();
        UnionPayManager unionPay = context.getNativeModule(UnionPayManager.class);
        unionPay.startPay("tn-3", "00", promise());
        ShadowLooper.idleMainLooper();
        // RESULT_CANCELED still resolves, with the code the plug-in gave.
        plugInAnswers(Activity.RESULT_CANCELED, new Intent().putExtra("pay_result", "cancel"));
        unionPay.startSEPay("tn-4", "00", "02", promise());
        ShadowLooper.idleMainLooper();
        // The SE type reaches the plug-in as the "seType" extra; null data resolves with an empty
        // code.
        assertEquals("02", plugInAnswers(Activity.RESULT_OK, null).getStringExtra("seType"));
        unionPay.startPay("tn-5", "00", promise());
        ShadowLooper.idleMainLooper();
        plugInAnswers(Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail").putExtra("result_data", "not json"));
        assertEquals(3, results.size());
        assertEquals("{\"code\":\"cancel\"}", results.get(0));
        assertEquals("{\"code\":\"\"}", results.get(1));
        // Only the 1010 prefix is pinned, not the parser's message.
        assertTrue(results.get(2).toString(), results.get(2).toString().startsWith("reject 1010 "));
    }

    /** The scheme's query parameters become the result (decoded, unnamed ones skipped); a second call rejects the first. */
    @Test
    public void alipaySchemeParsingAndDuplicateCall() throws Exception {
        installAlipay();
        AlipayModule alipay = context.getNativeModule(AlipayModule.class);
        // An empty order string rejects code 2 at once.
        alipay.avoidPasswordPaymentSignedAuthorization("", promise());
        // While one call is pending, a later call rejects the earlier one with code 1 and takes
        // its place.
        alipay.avoidPasswordPaymentSignedAuthorization("sign_scene=A", promise());
        alipay.avoidPasswordPaymentSignedAuthorization("sign_scene=B", promise());
        // The unnamed "=x" parameter is skipped and memo is percent-decoded.
        SchemeRouter.getInstance().handleScheme("blibee-jumbo://signedAuthorizationResult?=x&memo=%E5%B7%B2%E7%AD%BE%E7%BA%A6&is_success=T", null);
        // Nothing is pending any more, so this answer adds no result.
        SchemeRouter.getInstance().handleScheme("blibee-jumbo://signedAuthorizationResult?is_success=F", null);
        assertEquals("[reject 2 参数错误, reject 1 重复调用, {\"memo\":\"已签约\",\"is_success\":\"T\"}]", results.toString());
    }
}
