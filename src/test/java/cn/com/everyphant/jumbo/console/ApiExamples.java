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
import android.graphics.BitmapFactory;
import app.installreferrer.InstallReferrerClient;
import app.installreferrer.ReferrerDetails;
import app.installreferrer.SetupListener;
import app.push.MessageCenter;
import com.evsafen.sdk.alarm.AlarmOPSStrategy;
import com.evsafen.sdk.alarm.AlarmReporter;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.tool.ReportWhitelist;
import com.evsafen.sdk.tool.activitylaunch.ActivityLauncher;
import com.evsafen.sdk.uelog.ServerTimeHolder;
import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.obdetro.react.devsupport.log.DevLogActivity;
import com.obdetro.react.modules.ping.PingModule;
import com.obdetro.react.utils.video.VideoCaptureUtil;
import com.syletix.CodeDetector;
import com.syletix.DecodeCodeInfo;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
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
 * service (the stand-in) holds that referrer for the app. `ping`, `alarm`, `logdog`,
 * `devlog`, `remote-listener`, `video-capture` and `push-alias` make the
 * calls of README's other examples; their listeners print what they receive.
 */
public final class ApiExamples {
    private ApiExamples() {}

    /**
     * Google Play's package, which holds the install-referrer service the client binds to.
     */
    private static final String PLAY = "com.android.vending";
    /**
     * Caches the install per Application. Robolectric creates a new Application for each test,
     * which installs it again.
     */
    private static Application playApp;
    private static GetInstallReferrerService play;

    /**
     * Returns false for an unknown command, so the caller can try other handlers.
     */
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
            case "ping":
                ping();
                return true;
            case "alarm":
                alarm(arg.trim());
                return true;
            case "logdog":
                logdog(arg.trim());
                return true;
            case "devlog":
                // README's example
                DevLogActivity.start(app, arg.trim());
                return true;
            case "remote-listener":
                // README's example
                ReportWhitelist.getInstance().listener = (command, uuid, args) ->
                        System.out.println("remote-command " + command + " " + uuid + " " + args);
                System.out.println("ReportWhitelist.listener set");
                return true;
            case "video-capture":
                // An empty argument gives no files; otherwise the argument splits on whitespace.
                videoCapture(arg.trim().isEmpty() ? new String[0] : arg.trim().split("\\s+"));
                return true;
            case "push-alias": {
                // With a limit of 2, "set a b" keeps "a b" as the user. Only the verb gives an
                // empty user, and any verb other than "set" unsets.
                String[] a = arg.trim().split("\\s+", 2);
                String user = a.length > 1 ? a[1] : "";
                // README's example
                if (a[0].equals("set")) MessageCenter.getInstance().setAlias(user);
                else MessageCenter.getInstance().unsetAlias(user);
                return true;
            }
            default:
                return false;
        }
    }

    private static void ping() {
        PingModule ping = JsSide.manager().getCurrentReactContext().getNativeModule(PingModule.class);
        // README's example
        ping.setPingTimeoutListener(timeout -> System.out.println("ping timeout " + timeout));
        ping.startPing();
    }

    /** {@code alarm [now] {"key","device","message","value","strategy":{"period","threshold","type"}}}. */
    private static void alarm(String arg) throws Exception {
        // Strips the "now" prefix before parsing the JSON, e.g. now {"key":"k"}.
        boolean now = arg.startsWith("now");
        JSONObject a = new JSONObject(now ? arg.substring(3).trim() : arg);
        JSONObject s = a.optJSONObject("strategy");
        // A strategy is built only when a "strategy" object is present. Period defaults to 0,
        // threshold to 0 and type to DEFAULT. valueOf throws on an unknown type name.
        AlarmOPSStrategy strategy = s == null ? null : AlarmOPSStrategy.create(s.optLong("period"), s.optDouble("threshold", 0),
                AlarmOPSStrategy.CalculationType.valueOf(s.optString("type", "DEFAULT")));
        String key = a.optString("key"), device = a.optString("device"), message = a.optString("message");
        // README's example
        if (now) {
            AlarmReporter.getInstance().reportImmediately(key, device, message, a.optDouble("value"));
        } else {
            System.out.println("alarm queued " + AlarmReporter.getInstance().report(key, device, message, a.optDouble("value"), strategy));
        }
    }

    /** {@code logdog warning|errormail|mail|btalk {"tag","msg","receivers":[...],"group"}}. */
    private static void logdog(String arg) throws Exception {
        String[] a = arg.split("\\s+", 2);
        // Without JSON, "{}" is parsed, so tag and msg are empty strings and there are no
        // receivers.
        JSONObject o = new JSONObject(a.length > 1 ? a[1] : "{}");
        JSONArray r = o.optJSONArray("receivers");
        String[] receivers = new String[r == null ? 0 : r.length()];
        for (int i = 0; i < receivers.length; i++) receivers[i] = r.getString(i);
        String tag = o.optString("tag"), msg = o.optString("msg");
        // README's example
        switch (a[0]) {
            case "warning": LogDogReporter.reportWarning(tag, msg); break;
            case "errormail": LogDogReporter.sendErrorMail(tag, msg); break;
            case "mail": LogDogReporter.sendMail(tag, msg, receivers); break;
            case "btalk": LogDogReporter.sendBTalk(tag, msg, o.optBoolean("group"), receivers); break;
            default: throw new IllegalArgumentException("usage: logdog warning|errormail|mail|btalk {json}");
        }
    }

    /** The scanner's frames, one image file each, 100 ms apart, captured and finished. */
    private static void videoCapture(String[] files) throws Exception {
        // a missing file is refused before anything reads it (Robolectric's file open creates a missing file)
        for (String file : files) {
            if (!new File(file).isFile()) throw new FileNotFoundException("video-capture: no file " + file);
        }
        // README's example
        VideoCaptureUtil capture = VideoCaptureUtil.selectStrategy();
        // The returned value is used as the frame directory. When it is null, frames are read
        // where they lie.
        String dir = capture.getSoInfo();
        System.out.println("video-capture record " + capture.shouldRecord() + ", upload " + capture.shouldUpload() + ", frames in " + dir);
        // Frame i is named start + 100 * i. For example, with start 5000 the third frame is
        // "5200".
        long start = System.currentTimeMillis();
        for (int i = 0; i < files.length; i++) {
            File image = new File(files[i]);
            // the frame as the decoder saves it: its file named by its time
            File frame = dir == null ? image : new File(dir, String.valueOf(start + 100 * i));
            // A frame file of the same name is overwritten.
            if (dir != null) Files.copy(image.toPath(), frame.toPath(), StandardCopyOption.REPLACE_EXISTING);
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Reads only the image size, without the pixels. If decoding fails, outWidth and
            // outHeight are -1.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(files[i], size);
            List<DecodeCodeInfo> codes = CodeDetector.getDecodeCodeInfoListByImage(files[i]);
            System.out.println("video-capture frame " + frame.getName() + " " + files[i] + " codes "
                    + (codes == null ? "none" : codes.stream().map(DecodeCodeInfo::getDecodeResult).collect(Collectors.toList())));
            // A null code list is passed as an empty set.
            capture.addFrame(size.outWidth, size.outHeight, codes == null ? new HashSet<>() : new HashSet<>(codes), frame.getPath());
        }
        capture.finishVideo(ServerTimeHolder.getCurrentServerTime());
    }

    private static void launch(Activity activity, String arg) throws Exception {
        // The prefix includes its space, so the form is "launch v4 ACTION {extras}".
        boolean v4 = arg.startsWith("v4 ");
        String[] a = (v4 ? arg.substring(3).trim() : arg).split("\\s+", 2);
        Intent intent = new Intent(a[0]);
        JSONObject extras = new JSONObject(a.length > 1 ? a[1] : "{}");
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every extra is put as a String.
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
                // Ends the connection after reading, whether getInstallReferrer succeeded or
                // threw. A failed setup doesn't reach this.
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
        // The service and its intent filter let the client's bind intent resolve to Play's
        // package.
        pm.addServiceIfNotPresent(service);
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        pm.addIntentFilterForService(service, new IntentFilter(action));
        play = new GetInstallReferrerService(app.getPackageManager());
        playApp = app;
        Intent bind = new Intent(action).setComponent(service);
        // bindService with this intent gets play as its service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, play);
        // as on Android, unbinding a service doesn't call the connection's onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return play;
    }

    private static JSONObject json(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            // Each value is stored as its String.valueOf, so a null value becomes "null".
            if (bundle != null) for (String key : bundle.keySet()) json.put(key, String.valueOf(bundle.get(key)));
        } catch (org.json.JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers need not declare it.
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
