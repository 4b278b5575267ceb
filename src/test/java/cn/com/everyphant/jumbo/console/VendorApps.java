package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Button;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.lang.reflect.Field;
import java.util.Iterator;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the user and other apps answer outside the app's own views: the dialog the app shows
 * (`dialog` prints its title, message and buttons, `dialog positive|negative|neutral` presses one);
 * WeChat answering a request (`wechat CLASS {fields}`: a response of the WeChat SDK, e.g. SendAuth.Resp,
 * PayResp, SendMessageToWX.Resp, WXLaunchMiniProgram.Resp, delivered to the app's
 * .wxapi.WXEntryActivity, or .wxapi.WXPayEntryActivity for a payment, as WeChat sends it); another
 * app that the app started for a result finishing (`answer ok|cancel {extras}`).
 */
public final class VendorApps {
    private VendorApps() {}

    private static final String WECHAT = "com.tencent.mm";

    static boolean handle(String cmd, String arg, Device device) throws Exception {
        // Limit 2 keeps the JSON after the first word whole, spaces included.
        String[] a = arg.trim().split("\\s+", 2);
        switch (cmd) {
            case "dialog":
                // Passes the whole argument, so an empty one lists the dialog instead of pressing
                // a button.
                dialog(arg.trim());
                return true;
            case "wechat": {
                BaseResp resp = (BaseResp) Class.forName(sdkClass(a[0])).getDeclaredConstructor().newInstance();
                JSONObject json = new JSONObject(a.length > 1 ? a[1] : "{}");
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // getField finds public fields only, inherited ones included; an unknown key
                    // throws NoSuchFieldException.
                    Field f = resp.getClass().getField(key);
                    // int fields take getInt and every other field a string, so a field of another
                    // type makes set throw IllegalArgumentException.
                    f.set(resp, f.getType() == int.class ? (Object) json.getInt(key) : json.getString(key));
                }
                Application app = RuntimeEnvironment.getApplication();
                Intent intent = fromWeChat(app, resp);
                System.out.println("wechat " + resp.getClass().getName() + " -> " + intent.getComponent().getClassName());
                // Started from the application context, which the FLAG_ACTIVITY_NEW_TASK added in
                // fromWeChat allows.
                app.startActivity(intent);
                return true;
            }
            case "answer":
                answer(device.current(), a[0], new JSONObject(a.length > 1 ? a[1] : "{}"));
                return true;
            default:
                return false;
        }
    }

    /** The SDK class of a WeChat model name such as SendAuth.Resp or PayResp. */
    private static String sdkClass(String name) {
        // Packages are tried in this order and the first that holds the class wins. A nested name
        // such as SendAuth.Resp becomes SendAuth$Resp, the binary name Class.forName needs.
        for (String pkg : new String[]{"modelmsg", "modelpay", "modelbiz", "modelbase"}) {
            String cls = "com.tencent.mm.opensdk." + pkg + "." + name.replace('.', '$');
            try {
                Class.forName(cls);
                return cls;
            } catch (ClassNotFoundException e) {
                // another package
            }
        }
        throw new IllegalArgumentException("no WeChat SDK class " + name);
    }

    /**
     * The intent WeChat sends a response with: the response's bundle, WeChat's token, its package,
     * SDK version and message content with their checksum, to the app's wxapi entry activity (the
     * alias resolved to the activity the manifest names).
     */
    public static Intent fromWeChat(Context context, BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response's own fields go in first; putExtra calls below overwrite any key they
        // share.
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=" + com.obdetro.react.modules.wxcommon.WXConfig.getAppId();
        int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        // PayResp and its subclasses go to the payment entry, every other response to the general
        // one.
        String entry = context.getPackageName() + (resp instanceof PayResp ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity");
        Intent intent = new Intent().setClassName(context.getPackageName(), entry).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", WECHAT)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, WECHAT))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo activity = info == null ? null : info.activityInfo;
        // An activity-alias resolves to its targetActivity, and the intent then names that
        // activity. A name the manifest lacks resolves to null, and the intent is left as built.
        if (activity != null && activity.targetActivity != null) intent.setClassName(context.getPackageName(), activity.targetActivity);
        return intent;
    }

    /** The other app the current activity waits for finishes with that result code and extras. */
    private static void answer(Activity activity, String code, JSONObject extras) throws Exception {
        if (!code.equals("ok") && !code.equals("cancel")) throw new IllegalArgumentException("usage: answer ok|cancel {extras}");
        ShadowActivity.IntentForResult pending;
        // Skips requests addressed to the app's own package, consuming them, and answers the first
        // one sent elsewhere or with no component.
        do {
            pending = shadowOf(activity).getNextStartedActivityForResult();
        } while (pending != null && pending.intent.getComponent() != null
                && pending.intent.getComponent().getPackageName().equals(activity.getPackageName()));
        if (pending == null) throw new IllegalStateException("the app waits for no result from another app");
        Intent data = new Intent();
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = extras.get(key);
            // JSON integers and booleans keep their type; longs, doubles, nested JSON and null go
            // as strings.
            if (v instanceof Integer) data.putExtra(key, (Integer) v);
            else if (v instanceof Boolean) data.putExtra(key, (Boolean) v);
            else data.putExtra(key, v.toString());
        }
        System.out.println("answer " + pending.requestCode + " " + code + " " + extras);
        // receiveResult matches the pending intent, so onActivityResult gets that request's code.
        shadowOf(activity).receiveResult(pending.intent, code.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private static void dialog(String button) {
        Dialog dialog = DeviceSide.topDialog();
        if (dialog == null) throw new IllegalStateException("no dialog is showing");
        if (!(dialog instanceof AlertDialog)) throw new IllegalStateException("the dialog is a " + dialog.getClass().getName());
        AlertDialog alert = (AlertDialog) dialog;
        // With no argument, only the title, message and visible buttons are printed.
        if (button.isEmpty()) {
            ShadowAlertDialog shadow = shadowOf(alert);
            System.out.println("dialog title=\"" + shadow.getTitle() + "\" message=\"" + shadow.getMessage() + "\"");
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = alert.getButton(which);
                if (b != null && b.getVisibility() == Button.VISIBLE) System.out.println("  button " + name(which) + " \"" + b.getText() + "\"");
            }
            return;
        }
        // The button constants are negative, so 0 marks an unknown name.
        int which = button.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : button.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                : button.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
        if (which == 0) throw new IllegalArgumentException("usage: dialog [positive|negative|neutral]");
        // performClick reports whether a click listener ran.
        System.out.println("dialog " + button + " -> " + alert.getButton(which).performClick());
    }

    private static String name(int which) {
        // Anything that is neither positive nor negative prints as neutral; callers pass only the
        // three button constants.
        return which == DialogInterface.BUTTON_POSITIVE ? "positive" : which == DialogInterface.BUTTON_NEGATIVE ? "negative" : "neutral";
    }
}
