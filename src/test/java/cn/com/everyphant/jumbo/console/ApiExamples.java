package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import app.installreferrer.InstallReferrerClient;
import app.installreferrer.ReferrerDetails;
import app.installreferrer.SetupListener;
import com.evsafen.sdk.tool.activitylaunch.ActivityLauncher;
import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import java.util.Iterator;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The app's public calls that no first-commit code makes, made as README's examples make them, and
 * Google Play's part on the device: `launch [v4] ACTION {extras}` starts an activity for a result
 * through ActivityLauncher from the current activity (its router fragment; v4: the AndroidX one),
 * whose callback prints `activity-result CODE {extras}` once the other app answers (`answer`);
 * `referrer` connects the install-referrer client to Google Play and prints the referrer details or
 * `referrer setup failed CODE`; `play REFERRER`: the device has Google Play, whose install-referrer
 * service (the stand-in) holds that referrer for the app.
 */
public final class ApiExamples {
    private ApiExamples() {}

    private static final String PLAY = "com.android.vending";
    private static Application playApp;
    private static GetInstallReferrerService play;

    static boolean handle(String cmd, String arg, Device device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (cmd) {
            case "launch":
                launch(device.current(), arg.trim());
                return true;
            case "referrer":
                referrer(app);
                return true;
            case "play":
                installPlay(app).setReferrer(app.getPackageName(), arg.trim());
                System.out.println("play holds the referrer \"" + arg.trim() + "\" for " + app.getPackageName());
                return true;
            default:
                return false;
        }
    }

    private static void launch(Activity activity, String arg) throws Exception {
        boolean v4 = arg.startsWith("v4 ");
        String[] a = (v4 ? arg.substring(3).trim() : arg).split("\\s+", 2);
        Intent intent = new Intent(a[0]);
        JSONObject extras = new JSONObject(a.length > 1 ? a[1] : "{}");
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String key = it.next();
            intent.putExtra(key, extras.getString(key));
        }
        // README's example
        ActivityLauncher launcher = v4 ? ActivityLauncher.forFragmentActivity((FragmentActivity) activity)
                : ActivityLauncher.forActivity(activity);
        launcher.launch(intent, (resultCode, data) ->
                System.out.println("activity-result " + resultCode + " " + json(data == null ? null : data.getExtras())));
        System.out.println("launched " + a[0] + " for a result from " + activity.getClass().getName());
    }

    private static void referrer(Application app) {
        // README's example
        InstallReferrerClient client = InstallReferrerClient.newBuilder(app).build();
        client.startConnection(new SetupListener() {
            @Override
            public void onSetupFinished() {
                try {
                    ReferrerDetails details = client.getInstallReferrer();
                    System.out.println("referrer " + new JSONObject()
                            .put("installReferrer", details.getInstallReferrer())
                            .put("referrerClickTimestampSeconds", details.getReferrerClickTimestampSeconds())
                            .put("installBeginTimestampSeconds", details.getInstallBeginTimestampSeconds())
                            .put("googlePlayInstant", details.isGooglePlayInstant()));
                } catch (Exception e) {
                    System.out.println("referrer failed: " + e);
                }
                client.endConnection();
            }

            @Override
            public void onSetupFailed(int responseCode) {
                System.out.println("referrer setup failed " + responseCode);
            }
        });
    }

    /** Installs Google Play (its install-referrer service's stand-in) on the device, once. */
    public static GetInstallReferrerService installPlay(Application app) throws Exception {
        if (playApp == app) return play;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PLAY;
        info.versionCode = 80837300;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLAY;
        pm.installPackage(info);
        ComponentName service = new ComponentName(PLAY, GetInstallReferrerService.class.getName());
        pm.addServiceIfNotPresent(service);
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        pm.addIntentFilterForService(service, new IntentFilter(action));
        play = new GetInstallReferrerService(app.getPackageManager());
        playApp = app;
        Intent bind = new Intent(action).setComponent(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, play);
        // as on Android, unbinding a service doesn't call the connection's onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return play;
    }

    private static JSONObject json(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            if (bundle != null) for (String key : bundle.keySet()) json.put(key, String.valueOf(bundle.get(key)));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
