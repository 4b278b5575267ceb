package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Md5Utils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JsOutput;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.react.modules.alert.AlertModule;
import com.obdetro.react.modules.alertmanager.AlertManager;
import com.obdetro.react.modules.battery.BatteryModule;
import com.obdetro.react.modules.bgtiming.RNXTiming;
import com.obdetro.react.modules.media.MediaPlayerModule;
import com.obdetro.react.modules.permissions.PermissionsModule;
import com.obdetro.react.modules.ringtone.RingtoneModule;
import com.obdetro.react.modules.sysutils.SysUtilsModule;
import com.zalneto.fdc.modules.notification.NotificationModule;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The device and system modules as their packages create them, on Robolectric's device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceModulesTest {
    private static final String AUDIO = cn.com.everyphant.jumbo.backend.BackendServer.DATA + "/media.example/audio";
    private Application app;

    /** The module with that JS name, created as its package does, with a resumed activity when one is given. */
    @SuppressWarnings("unchecked")
    private <T extends NativeModule> T module(Function<com.facebook.react.bridge.ReactApplicationContext, NativeModule> create,
                                              Activity resumed) throws Exception {
        NativeModule[] made = new NativeModule[1];
        ReactContext context = NativeModuleCallTest.start(ctx -> made[0] = create.apply(ctx), null);
        if (resumed != null) context.onHostResume(resumed);
        return (T) made[0];
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApplicationUtil.init(app);
    }

    /** Runs the main looper until the condition holds, 5 s at most. */
    private static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** That much time passes on the device (wall clock and uptime), as the console's wait. */
    private static void pass(long ms) throws Exception {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The audio file as the module keeps a download of that URL. */
    private void cached(String url, String file) throws Exception {
        Files.copy(Paths.get(AUDIO, file), new File(app.getDir("media", Context.MODE_PRIVATE), Md5Utils.md5String(url)).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static Object settled(java.util.function.Consumer<com.facebook.react.bridge.Promise> call) throws Exception {
        Object[] result = new Object[]{"(pending)"};
        call.accept(AppStart.promise(result));
        until(() -> !"(pending)".equals(result[0]));
        return result[0];
    }

    /** The queue plays one clip at a time, the highest priority next; completion starts the next one. */
    @Test
    public void audioQueuePlaysTheHighestPriorityNextAfterCompletion() throws Exception {
        MediaPlayerModule player = module(MediaPlayerModule::new, null);
        settled(player::stopAndDropAllMedia);
        String a = "http://media.example/audio/a.wav", b = "http://media.example/audio/b.wav", c = "http://media.example/audio/c.wav";
        cached(a, "chime.wav");
        cached(b, "beep.wav");
        cached(c, "beep.wav");
        Object[] first = new Object[]{"(pending)"};
        player.playAudio(a, 3, AppStart.promise(first));
        until(() -> settledMap(player).contains(a));
        player.playAudio(b, 2, AppStart.promise(new Object[1]));
        player.playAudio(c, 7, AppStart.promise(new Object[1]));
        until(() -> String.valueOf(settledList(player)).equals("[" + c + ", " + b + "]"));

        pass(600); // chime.wav lasts 600 ms
        until(() -> settledMap(player).contains(c));
        assertNull(first[0]);
    }

    /** Clips of one priority queued behind a playing one play in the order they were queued. */
    @Test
    public void audioQueueKeepsTheOrderOfEqualPriorities() throws Exception {
        MediaPlayerModule player = module(MediaPlayerModule::new, null);
        settled(player::stopAndDropAllMedia);
        String playing = "http://media.example/audio/now.wav";
        cached(playing, "chime.wav");
        player.playAudio(playing, 5, AppStart.promise(new Object[1]));
        until(() -> settledMap(player).contains(playing));
        for (int i = 1; i <= 3; i++) {
            cached("http://media.example/audio/q" + i + ".wav", "beep.wav");
            player.playAudio("http://media.example/audio/q" + i + ".wav", 4, AppStart.promise(new Object[1]));
        }
        until(() -> String.valueOf(settledList(player)).contains("q3"));
        for (int i = 1; i <= 3; i++) {
            settled(player::dropCurrentMedia);
            assertTrue(settledMap(player), settledMap(player).contains("q" + i + ".wav"));
        }
    }

    /** The rules of the queue: priorities 1..9 only, 9 cuts the current clip off, a file Android can't decode is refused. */
    @Test
    public void audioQueuePriorityRules() throws Exception {
        MediaPlayerModule player = module(MediaPlayerModule::new, null);
        settled(player::stopAndDropAllMedia);
        assertEquals("reject ERROR_LEVEL Level should between 1 ~ 9", settled(p -> player.playAudio("http://media.example/x.wav", 10, p)));
        assertEquals("reject ERROR_LEVEL Level should between 1 ~ 9", settled(p -> player.playAudio("http://media.example/x.wav", 0, p)));

        String slow = "http://media.example/audio/slow.wav", urgent = "http://media.example/audio/urgent.wav";
        cached(slow, "chime.wav");
        cached(urgent, "beep.wav");
        player.playAudio(slow, 8, AppStart.promise(new Object[1]));
        until(() -> settledMap(player).contains(slow));
        player.playAudio(urgent, 9, AppStart.promise(new Object[1]));
        until(() -> settledMap(player).contains(urgent));

        String text = "http://media.example/notes.txt";
        Files.write(new File(app.getDir("media", Context.MODE_PRIVATE), Md5Utils.md5String(text)).toPath(), "not audio".getBytes());
        settled(player::stopAndDropAllMedia);
        Object refused = settled(p -> player.playAudio(text, 5, p));
        assertTrue(String.valueOf(refused), String.valueOf(refused).startsWith("reject EUNSPECIFIED Prepare failed"));
    }

    /** Dropping all media also settles the clips still waiting in the queue. */
    @Test
    public void stopAndDropAllSettlesTheQueuedClips() throws Exception {
        MediaPlayerModule player = module(MediaPlayerModule::new, null);
        settled(player::stopAndDropAllMedia);
        String playing = "http://media.example/audio/playing.wav", waiting = "http://media.example/audio/waiting.wav";
        cached(playing, "chime.wav");
        cached(waiting, "beep.wav");
        player.playAudio(playing, 5, AppStart.promise(new Object[1]));
        until(() -> settledMap(player).contains(playing));
        Object[] queued = new Object[]{"(pending)"};
        player.playAudio(waiting, 4, AppStart.promise(queued));
        until(() -> String.valueOf(settledList(player)).equals("[" + waiting + "]"));
        assertEquals("succ", settled(player::stopAndDropAllMedia));
        until(() -> !"(pending)".equals(queued[0]));
        assertEquals("reject DROPPED Audio dropped before playing", queued[0]);
    }

    private static String settledMap(MediaPlayerModule player) {
        try {
            return String.valueOf(settled(player::getCurrentAudioInfo));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object settledList(MediaPlayerModule player) {
        try {
            Object list = settled(player::getAudioList);
            return list instanceof ReadableArray ? ((ReadableArray) list).toArrayList() : list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A downloaded ring and the beep play through Android's ringtone player. */
    @Test
    public void ringAndBeepPlayThroughTheRingtonePlayer() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        RingtoneModule ring = module(RingtoneModule::new, null);
        String url = "http://media.example/audio/chime.wav";
        cached(url, "chime.wav");
        assertEquals("succ", settled(p -> ring.playRingWithURL(url, p)));
        SysUtilsModule sysUtils = module(SysUtilsModule::new, null);
        sysUtils.playSoundEffect("beep");

        List<String> started = new ArrayList<>();
        for (ShadowMediaPlayer p : players) if (p.getState() == ShadowMediaPlayer.State.STARTED) started.add(String.valueOf(p.getSourceUri()));
        assertEquals(2, started.size());
        assertTrue(started.get(0), started.get(0).endsWith(Md5Utils.md5String(url)));
        assertEquals("android.resource://" + app.getPackageName() + "/" + cn.com.everyphant.jumbo.android.R.raw.beep, started.get(1));
    }

    /** The calls show, progress and close reach the notifications Android holds; the switch in the settings is reported. */
    @Test
    public void notificationsShowProgressAndClose() throws Exception {
        NotificationModule notifications = module(NotificationModule::new, null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("succ", settled(p -> notifications.showNotification("12", "Downloading", "jumbo.apk", p)));
        assertEquals("succ", settled(p -> notifications.updateNotificationProgress("12", 40, p)));
        Notification shown = shadowOf(nm).getNotification(12);
        assertEquals("Downloading", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // a plain notification shown after the progress has no progress bar
        assertEquals("succ", settled(p -> notifications.showNotification("12", "Downloaded", "jumbo.apk", p)));
        assertEquals(0, shadowOf(nm).getNotification(12).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("reject EUNSPECIFIED The params cannot be null!!", settled(p -> notifications.closeNotification("", p)));
        assertEquals("succ", settled(p -> notifications.closeNotification("12", p)));
        assertEquals(0, shadowOf(nm).getActiveNotifications().length);
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals(false, settled(notifications::checkNotificationPermission));
    }

    /** The alert and the choose dialog show; pressing a button reports its index; hidden closes a dialog by id. */
    @Test
    public void dialogsReportTheButtonPressed() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertModule alerts = module(AlertModule::new, activity);
        Object[] pressed = new Object[1];
        WritableMap args = Arguments.createMap();
        args.putString("title", "Delete order?");
        WritableArray buttons = Arguments.createArray();
        for (String label : new String[]{"Cancel", "Delete"}) {
            WritableMap button = Arguments.createMap();
            button.putString(String.valueOf(buttons.size()), label);
            buttons.pushMap(button);
        }
        args.putArray("buttons", buttons);
        args.putString("cancelButtonKey", "0");
        alerts.alertWithArgs(args, a -> pressed[0] = a);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
        assertEquals("[1, ]", java.util.Arrays.toString((Object[]) pressed[0]));

        AlertManager manager = module(AlertManager::new, activity);
        WritableArray two = Arguments.createArray();
        for (String label : new String[]{"Later", "Install"}) {
            WritableMap button = Arguments.createMap();
            button.putString("text", label);
            button.putString("type", two.size() == 0 ? "negative" : "positive");
            two.pushMap(button);
        }
        manager.alert(5, "Update", "Ready", two, a -> pressed[0] = a);
        ShadowLooper.idleMainLooper();
        Dialog choose = ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        assertEquals("succ", settled(p -> manager.hidden(5, p)));
        assertTrue(!choose.isShowing());
        assertEquals("reject 1001 can't find id 5", settled(p -> manager.hidden(5, p)));
    }

    /** A login-password alert reports the login and the password typed into its two fields. */
    @Test
    public void loginPasswordAlertReportsBothFields() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertModule alerts = module(AlertModule::new, activity);
        Object[] pressed = new Object[1];
        WritableMap args = Arguments.createMap();
        args.putString("type", "login-password");
        WritableArray buttons = Arguments.createArray();
        WritableMap ok = Arguments.createMap();
        ok.putString("0", "OK");
        buttons.pushMap(ok);
        args.putArray("buttons", buttons);
        alerts.alertWithArgs(args, a -> pressed[0] = a);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(cn.com.everyphant.jumbo.android.R.id.login)).setText("li");
        ((TextView) dialog.findViewById(cn.com.everyphant.jumbo.android.R.id.edit_text)).setText("pw-1");
        withText(dialog, "OK").performClick();
        assertEquals("{login=li, password=pw-1}",
                new java.util.TreeMap<>(((ReadableMap) ((Object[]) pressed[0])[1]).toHashMap()).toString());
    }

    /** Two buttons without a type: the first is positive, the second negative, and each reports its index. */
    @Test
    public void alertButtonsWithoutATypeTakeTheDefaults() throws Exception {
        // the module logs a malformed button list: the shop printer keeps it on the device
        com.evsafen.sdk.utils.LogManager.setPrinter(new com.evsafen.sdk.utils.ShopLogPrinter());
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertManager manager = module(AlertManager::new, activity);
        Object[] pressed = new Object[1];
        WritableArray two = Arguments.createArray();
        for (String label : new String[]{"OK", "Cancel"}) {
            WritableMap button = Arguments.createMap();
            button.putString("text", label);
            two.pushMap(button);
        }
        manager.alert(6, "Sign out", "Sure?", two, a -> pressed[0] = a);
        ShadowLooper.idleMainLooper();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel").performClick();
        assertEquals("[1]", java.util.Arrays.toString((Object[]) pressed[0]));
        com.evsafen.sdk.utils.LogManager.setPrinter(new com.evsafen.sdk.utils.DefaultLogPrinter());
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** An activity that records permission requests, as RNXActivity hands them to Android. */
    public static class RequestingActivity extends Activity implements PermissionAwareActivity {
        final List<Object[]> requests = new ArrayList<>();

        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            requests.add(new Object[]{permissions, requestCode, listener});
        }
    }

    /** The rules of the permission answer: granted resolves true, denied false, an empty (cancelled) answer false. */
    @Test
    public void permissionResultsMapToTheRequestsPromise() throws Exception {
        // the module writes each check to the app's log: the shop printer keeps it on the device
        com.evsafen.sdk.utils.LogManager.setPrinter(new com.evsafen.sdk.utils.ShopLogPrinter());
        RequestingActivity activity = Robolectric.setupActivity(RequestingActivity.class);
        PermissionsModule permissions = module(PermissionsModule::new, activity);
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        Object[] expected = {true, false, false};
        for (int i = 0; i < answers.length; i++) {
            Object[] result = new Object[]{"(pending)"};
            permissions.requestPermission("android.permission.CAMERA", AppStart.promise(result));
            ShadowLooper.idleMainLooper();
            Object[] request = activity.requests.get(i);
            assertEquals(i, request[1]);
            boolean done = ((PermissionListener) request[2]).onRequestPermissionsResult(i, (String[]) request[0], answers[i]);
            assertEquals(expected[i], result[0]);
            assertTrue(done);
        }
        com.evsafen.sdk.utils.LogManager.setPrinter(new com.evsafen.sdk.utils.DefaultLogPrinter());
    }

    /** Each setting read after its write answers the written value. */
    @Test
    public void sysUtilsReadBackWhatWasWritten() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SysUtilsModule sys = module(SysUtilsModule::new, activity);
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 102);
        assertEquals(102, settled(p -> sys.setScreenBrightness(200, p)));
        assertEquals(200, settled(sys::getScreenBrightness));
        sys.setVolume(0.8);
        assertEquals(0.8, ((Number) settled(sys::getVolume)).doubleValue(), 0.001);
        assertEquals(0, settled(p -> sys.setOrientation(0, p)));
        assertEquals(0, settled(sys::getOrientation));
        settled(p -> sys.setIdleTimerDisabled(true, p));
        assertEquals(true, settled(sys::isIdleTimerDisabled));
        settled(p -> sys.setIdleTimerDisabled(false, p));
        assertEquals(false, settled(sys::isIdleTimerDisabled));
    }

    /** A property is the device's, as its getprop program prints it; a missing one answers the default. */
    @Test
    public void sysUtilsPropsAreTheDevicesProperties() throws Exception {
        Device.writeProperties();
        SysUtilsModule sys = module(SysUtilsModule::new, null);
        assertEquals(android.os.Build.MODEL, ((ReadableMap) settled(p -> sys.getProp("ro.product.model", "none", p))).getString("ro.product.model"));
        assertEquals("absent", ((ReadableMap) settled(p -> sys.getProp("ro.miui.ui.version.name", "absent", p))).getString("ro.miui.ui.version.name"));
        ReadableMap all = (ReadableMap) settled(sys::getAllProp);
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), all.getString("ro.build.version.sdk"));
    }

    /** Battery info from Android's battery broadcast; a timer fires when due, a deleted one doesn't. */
    @Test
    public void batteryInfoAndTimersFollowTheDevice() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        BatteryModule battery = module(BatteryModule::new, null);
        ReadableMap info = (ReadableMap) settled(battery::getBatteryInfo);
        assertEquals(57, info.getInt("level"));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, info.getInt("status"));

        List<String> timers = new CopyOnWriteArrayList<>();
        JsOutput.jsSide = (module, method, a) -> {
            if (method.equals("callTimers")) timers.add(String.valueOf(((ReadableArray) a[0]).toArrayList()));
        };
        try {
            RNXTiming timing = module(RNXTiming::new, null);
            timing.createTimer(7, 500, System.currentTimeMillis(), false);
            timing.createTimer(8, 800, System.currentTimeMillis(), false);
            timing.deleteTimer(8);
            pass(400);
            Thread.sleep(100);
            assertTrue(timers.toString(), timers.isEmpty());
            pass(500);
            until(() -> !timers.isEmpty());
            pass(500);
            Thread.sleep(100);
            assertEquals("[[7.0]]", timers.toString());
        } finally {
            JsOutput.jsSide = null;
        }
    }
}
