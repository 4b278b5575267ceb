package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's side for the console: input devices and their keys, the clock, Home and the
 * launcher icon, the system's permission dialog, the battery, the notification shade and the
 * app's notification switch, Bluetooth and nearby advertising devices. Each command plays what
 * Android or the user would do, and no more.
 */
public final class DeviceSide {
    private DeviceSide() {}

    static final String HELP = "inputdevice add NAME|remove ID | key DEVICE CODE... | type DEVICE TEXT | wait MS | home | open"
            + " | permission [grant|deny] | battery LEVEL STATUS | notifications [on|off] | settings system|global|secure KEY VALUE"
            + " | bluetooth on|off | ble ADDRESS {advert}";

    /** The permission request already answered (Robolectric keeps the last one). */
    private static ShadowActivity.PermissionsRequest answered;
    private static int nextDeviceId = 1;

    public static boolean handle(String cmd, String arg, Device device) throws Exception {
        // Splits into at most two parts, the first word and the rest. An empty argument gives an
        // empty array, so commands that read a[0] throw on it.
        String[] a = arg.trim().isEmpty() ? new String[0] : arg.trim().split("\\s+", 2);
        switch (cmd) {
            case "inputdevice":
                inputDevice(a[0], a.length > 1 ? a[1] : "");
                return true;
            case "key":
                // a[0] is the device id; each following code is one press, in the order given.
                for (String code : a[1].split("\\s+")) press(device, Integer.parseInt(a[0]), keyCode(code));
                return true;
            case "type":
                // a number that names an input device is that device; else V is a view and its keyboard types (ViewCommands)
                if (a.length == 0 || !a[0].matches("-?\\d+") || InputDevice.getDevice(Integer.parseInt(a[0])) == null) return false;
                type(device, Integer.parseInt(a[0]), a.length > 1 ? a[1] : "");
                return true;
            case "wait": {
                // both of the device's clocks: the wall clock (real time here, 2 s of it at most, or
                // as long as a service's worker is at its work) and the uptime that the handlers'
                // delays count in, a second at a time, so that the app's threads run what falls due
                // in order (retries, repeats)
                long ms = Long.parseLong(a[0]), end = System.currentTimeMillis() + ms;
                Thread.sleep(Math.min(ms, 2000));
                while (System.currentTimeMillis() < end && device.serviceWorking()) Thread.sleep(50);
                // With wait 3500 the loopers advance 1000, 1000, 1000 and then 500 ms, each step
                // followed by a short real pause.
                for (long left = ms; left > 0; left -= 1000) {
                    Device.runMainLooper(Math.min(left, 1000));
                    Thread.sleep(5);
                }
                System.out.println("clock " + System.currentTimeMillis() + " (uptime " + SystemClock.uptimeMillis() + ")");
                return true;
            }
            case "settings":
                settings(a[0], a.length > 1 ? a[1] : "");
                return true;
            case "home":
                device.home();
                return true;
            case "open":
                device.reopen();
                return true;
            case "permission":
                permission(device, a.length > 0 ? a[0] : "");
                return true;
            case "battery":
                battery(Integer.parseInt(a[0]), a.length > 1 ? a[1] : "discharging");
                return true;
            case "notifications":
                notifications(a.length > 0 ? a[0] : "");
                return true;
            case "bluetooth":
                bluetooth(a[0]);
                return true;
            case "ble":
                advertise(a[0], new JSONObject(a.length > 1 ? a[1] : "{}"));
                return true;
            default:
                return false;
        }
    }

    /**
     * What a phone has that Robolectric's device lacks, set once the application exists: the
     * virtual keyboard input device (id -1), Bluetooth and Bluetooth LE (switched off), Android's
     * default stream volumes, and the system settings' brightness (manual, 102 of 255).
     */
    static void install(Application app) throws Exception {
        addInputDevice(KeyCharacterMap.VIRTUAL_KEYBOARD, "Virtual", false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth starts off, so a scan can only run after "bluetooth on".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        // AudioSystem.DEFAULT_STREAM_VOLUME: voice call, system, ring, music, alarm, notification
        int[] volumes = {4, 7, 5, 5, 6, 5};
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The stream index is the stream type, 0 to 5 in the order of the comment above; flags 0
        // show no volume UI.
        for (int stream = 0; stream < volumes.length; stream++) audio.setStreamVolume(stream, volumes[stream], 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // 102 of 255 is about 40 % brightness.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
    }

    /** The user changes a system setting (e.g. system notification_sound URI: the notification sound). */
    private static void settings(String namespace, String keyValue) {
        String[] kv = keyValue.split("\\s+", 2);
        // The split keeps at most two parts, so VALUE may contain spaces.
        if (kv.length < 2) throw new IllegalArgumentException("usage: settings system|global|secure KEY VALUE");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        switch (namespace) {
            case "system": Settings.System.putString(resolver, kv[0], kv[1]); break;
            case "global": Settings.Global.putString(resolver, kv[0], kv[1]); break;
            case "secure": Settings.Secure.putString(resolver, kv[0], kv[1]); break;
            default: throw new IllegalArgumentException("usage: settings system|global|secure KEY VALUE");
        }
        System.out.println("settings " + namespace + " " + kv[0] + " = " + kv[1]);
    }

    /** The dialogs showing on the phone's screen, the newest (the top window) last. */
    static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        // a dialog whose activity was destroyed thinks it still shows, but its window is gone;
        // a presentation's window is on its secondary display (`display N`), not the phone's
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View window = d.getWindow().getDecorView();
            // isAttachedToWindow is checked before getDisplay, so a detached window never has its
            // display asked for.
            if (d.isShowing() && window.isAttachedToWindow() && window.getDisplay().getDisplayId() == Display.DEFAULT_DISPLAY) showing.add(d);
        }
        return showing;
    }

    /** The newest dialog showing on the phone's screen, or null. */
    static Dialog topDialog() {
        List<Dialog> dialogs = showingDialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** The window that has the focus: the newest showing dialog, else the current activity's. */
    static View focusedWindow(Activity current) {
        Dialog dialog = topDialog();
        return (dialog == null ? current.getWindow() : dialog.getWindow()).getDecorView();
    }

    // --- input devices and keys -------------------------------------------------------------

    /** A keyboard-class device (a USB/HID scanner) plugged in or pulled out; the input system tells its listeners. */
    private static void inputDevice(String action, String arg) throws Exception {
        InputManagerGlobal global = InputManagerGlobal.getInstance();
        int id;
        int message;
        if (action.equals("add")) {
            // Ids start at 1 and only grow, so they never meet the virtual keyboard's -1 and a
            // removed id is never reused.
            id = nextDeviceId++;
            InputDevice added = addInputDevice(id, arg, true);
            System.out.println("inputdevice " + id + " \"" + arg + "\" descriptor " + added.getDescriptor());
            message = 1; // InputDeviceListenerDelegate.MSG_DEVICE_ADDED
        } else if (action.equals("remove")) {
            id = Integer.parseInt(arg);
            if (InputDevice.getDevice(id) == null) throw new IllegalArgumentException("no input device " + id);
            shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE)).removeInputDevice(id);
            System.out.println("inputdevice " + id + " removed");
            message = 2; // MSG_DEVICE_REMOVED
        } else {
            throw new IllegalArgumentException("usage: inputdevice add NAME | inputdevice remove ID");
        }
        List<Handler> listeners = ReflectionHelpers.getField(global, "mInputDeviceListeners");
        // A copy is walked so the listener list may change meanwhile without disturbing the loop;
        // arg1 of each message carries the device id.
        for (Handler listener : new ArrayList<>(listeners)) listener.sendMessage(listener.obtainMessage(message, id, 0));
    }

    /** A keyboard-class input device; Android derives the descriptor from the device's identity, here from its name and id. */
    private static InputDevice addInputDevice(int id, String name, boolean external) throws Exception {
        // The descriptor is the hex SHA-1 of "name/id", 40 characters, e.g. of "Virtual/-1" for
        // the virtual keyboard; the same name and id always give the same descriptor.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest((name + "/" + id).getBytes(StandardCharsets.UTF_8));
        StringBuilder descriptor = new StringBuilder();
        for (byte b : sha) descriptor.append(String.format("%02x", b & 0xff));
        InputDevice device = new InputDevice.Builder().setId(id).setName(name).setDescriptor(descriptor.toString())
                .setExternal(external).setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC)
                .setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build();
        InputManager im = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        shadowOf(im).addInputDevice(device);
        return device;
    }

    private static int keyCode(String name) {
        // A number is taken as a raw key code; a name may be given with or without the KEYCODE_
        // prefix, e.g. "A" or "KEYCODE_A".
        if (name.matches("\\d+")) return Integer.parseInt(name);
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no key code " + name);
        return code;
    }

    /** One press (down, up) of a key on that device, delivered to the focused window. */
    private static void press(Device device, int deviceId, int code) {
        long now = SystemClock.uptimeMillis();
        // Both events share one time as down time and event time; the press counts as handled if
        // either event was.
        boolean down = deliver(device, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_KEYBOARD));
        boolean up = deliver(device, new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_KEYBOARD));
        System.out.println("key " + KeyEvent.keyCodeToString(code) + " from device " + deviceId + (down || up ? " handled" : " not handled"));
    }

    /** The characters as that device's keys give them (shift included), as a HID scanner types a code. */
    private static void type(Device device, int deviceId, String text) {
        // Every device added here carries this same key map, so it serves for any device id;
        // getEvents gives null when a character has no key.
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events == null) throw new IllegalArgumentException("these characters have no keys: " + text);
        int handled = 0;
        for (KeyEvent e : events) {
            long now = SystemClock.uptimeMillis();
            // Rebuilt so the events carry this device's id and the keyboard source; the meta state
            // is kept so shifted characters arrive shifted.
            if (deliver(device, new KeyEvent(now, now, e.getAction(), e.getKeyCode(), 0, e.getMetaState(), deviceId, 0, 0, InputDevice.SOURCE_KEYBOARD))) handled++;
        }
        System.out.println("typed \"" + text + "\" from device " + deviceId + " (" + events.length + " key events, " + handled + " handled by the app)");
    }

    private static boolean deliver(Device device, KeyEvent event) {
        return focusedWindow(device.current()).dispatchKeyEvent(event);
    }

    // --- the system's permission dialog ------------------------------------------------------

    private static void permission(Device device, String answer) {
        Activity activity = device.current();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same request object stays the last one after it is answered, so comparing by
        // reference keeps it from being answered twice.
        if (request == null || request == answered) {
            System.out.println("no permission request is waiting");
            return;
        }
        if (answer.isEmpty()) {
            System.out.println("permission dialog: request " + request.requestCode + " " + String.join(" ", request.requestedPermissions));
            return;
        }
        boolean grant = answer.equals("grant");
        if (!grant && !answer.equals("deny")) throw new IllegalArgumentException("usage: permission grant|deny");
        answer(activity, request, grant);
        device.resumeTop();
    }

    /** A request for permissions that the manifest doesn't declare is denied at once, with no dialog: true. */
    static boolean answerUndeclared(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        // One declared permission is enough for the dialog to show. An empty request falls through
        // and is answered with empty results.
        for (String p : request.requestedPermissions) if (declared(p)) return false;
        answer(activity, request, false);
        return true;
    }

    private static boolean declared(String permission) {
        try {
            Application app = RuntimeEnvironment.getApplication();
            String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return declared != null && Arrays.asList(declared).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The permission controller's answer (a permission the manifest doesn't declare is denied), handed to the activity.
     * It asks only for what the app doesn't hold yet: a permission already granted stays granted.
     */
    private static void answer(Activity activity, ShadowActivity.PermissionsRequest request, boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String p = request.requestedPermissions[i];
            boolean held = app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
            // The && binds tighter than ||, so a held permission stays granted even on "deny";
            // only a declared one that isn't held follows the answer.
            boolean declared = declared(p), granted = held || grant && declared;
            // A held permission is left alone, rationale flag included; the answer only changes
            // what the app didn't hold.
            if (!held) {
                if (granted) shadowOf(app).grantPermissions(p); else shadowOf(app).denyPermissions(p);
                // after a refusal Android asks the app to explain itself before asking again
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, !granted);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            System.out.println("permission " + (granted ? "granted" : "denied") + ": " + p + (declared ? "" : " (not in the manifest)")
                    + (held ? " (already granted)" : ""));
        }
        // Recorded before the result is dispatched, so a request the app makes from its result
        // callback counts as a new one and waits for an answer.
        answered = request;
        // the permission controller's result, as Android hands it to the requesting activity
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // This token as the request's "who" makes the activity route the result to
        // onRequestPermissionsResult with these names and results.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, data),
                ReflectionHelpers.ClassParameter.from(String.class, "permission"));
    }

    // --- battery, notifications --------------------------------------------------------------

    /** The battery service's sticky broadcast. STATUS: charging, discharging, not_charging, full or a number. */
    private static void battery(int level, String status) {
        int code;
        switch (status) {
            case "charging": code = BatteryManager.BATTERY_STATUS_CHARGING; break;
            case "discharging": code = BatteryManager.BATTERY_STATUS_DISCHARGING; break;
            case "not_charging": code = BatteryManager.BATTERY_STATUS_NOT_CHARGING; break;
            case "full": code = BatteryManager.BATTERY_STATUS_FULL; break;
            default: code = Integer.parseInt(status);
        }
        // Only charging and full count as plugged, and then as USB; not_charging reports
        // unplugged.
        boolean plugged = code == BatteryManager.BATTERY_STATUS_CHARGING || code == BatteryManager.BATTERY_STATUS_FULL;
        // Scale 100 makes LEVEL a percentage. Being sticky, the broadcast also reaches receivers
        // registered after it.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, code)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_USB : 0)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        System.out.println("battery level " + level + " status " + code);
    }

    private static void notifications(String arg) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (!arg.isEmpty()) {
            // the app's notification switch in the system settings
            shadowOf(nm).setNotificationsEnabled(arg.equals("on"));
            System.out.println("notifications of the app " + (arg.equals("on") ? "on" : "off"));
            return;
        }
        StatusBarNotification[] all = shadowOf(nm).getActiveNotifications();
        System.out.println(all.length + " notification(s)");
        for (StatusBarNotification sbn : all) {
            Notification n = sbn.getNotification();
            StringBuilder line = new StringBuilder("notification " + sbn.getId() + " channel=" + n.getChannelId());
            line.append(" title=\"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('"');
            line.append(" text=\"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
            // Progress is shown only for a notification with a maximum above 0.
            if (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                line.append(" progress=").append(n.extras.getInt(Notification.EXTRA_PROGRESS)).append('/').append(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
            CharSequence info = n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
            if (info != null) line.append(" info=\"").append(info).append('"');
            System.out.println(line);
        }
    }

    // --- Bluetooth ---------------------------------------------------------------------------

    /** The user switches Bluetooth in the settings; it takes a moment (wait 500) to be on or off. */
    private static void bluetooth(String state) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Anything other than "on" or "off" throws before anything is printed.
        if (state.equals("on")) adapter.enable(); else if (state.equals("off")) adapter.disable();
        else throw new IllegalArgumentException("usage: bluetooth on|off");
        System.out.println("bluetooth switching " + state);
    }

    /**
     * One advertisement heard from a nearby device, {"name", "rssi", "serviceUuids": [...],
     * "ibeacon": {"uuid", "major", "minor", "txPower"}}: its bytes as the device sends them, to
     * every running scan whose filters match (no filters: every scan), as the Bluetooth stack hands
     * them on. Nothing hears it while no scan runs.
     */
    private static void advertise(String address, JSONObject ad) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{2, 0x01, 0x06}); // flags: LE general discoverable, no BR/EDR
        JSONArray services = ad.optJSONArray("serviceUuids");
        if (services != null && services.length() > 0) {
            // The length byte counts the type byte and the data, e.g. two UUIDs give 1 + 32 = 33.
            bytes.write(1 + 16 * services.length());
            bytes.write(0x07); // complete list of 128-bit service UUIDs, little-endian
            for (int i = 0; i < services.length(); i++) {
                UUID u = UUID.fromString(services.getString(i));
                // A UUID is held most significant byte first; the loop below writes these 16 bytes
                // in reverse for the little-endian list.
                byte[] be = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
                for (int j = 15; j >= 0; j--) bytes.write(be[j]);
            }
        }
        JSONObject beacon = ad.optJSONObject("ibeacon");
        if (beacon != null) {
            UUID u = UUID.fromString(beacon.getString("uuid"));
            // 4 header bytes, 16 of UUID, 2 of major, 2 of minor and 1 of txPower make the 25;
            // major and minor are big-endian here.
            ByteBuffer data = ByteBuffer.allocate(25).put((byte) 0x4C).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15)
                    .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                    .putShort((short) beacon.optInt("major")).putShort((short) beacon.optInt("minor"))
                    .put((byte) beacon.optInt("txPower", -59));
            // 26: the type byte and the 25 data bytes.
            bytes.write(1 + 25);
            bytes.write(0xFF); // manufacturer specific data, Apple's company id 0x004C
            bytes.write(data.array());
        }
        String name = ad.optString("name", "");
        if (!name.isEmpty()) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes, not characters, e.g. "Tag" gives 1 + 3 = 4.
            bytes.write(1 + n.length);
            bytes.write(0x09); // complete local name
            bytes.write(n);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes.toByteArray()),
                ad.optInt("rssi", -60), SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        int heard = 0;
        // With Bluetooth off there may be no scanner; then nothing hears the advertisement and
        // heard stays 0.
        if (scanner != null) {
            ShadowBluetoothLeScanner shadow = shadowOf(scanner);
            // A copy is walked so a callback may stop its scan without disturbing the loop.
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
                List<ScanFilter> filters = scan.scanFilters();
                // Null or no filters hear everything; otherwise any one matching filter is enough.
                boolean matches = filters == null || filters.isEmpty();
                for (int i = 0; !matches && i < filters.size(); i++) matches = filters.get(i).matches(result);
                ScanCallback callback = scan.scanCallback();
                if (matches && callback != null) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    heard++;
                }
            }
        }
        System.out.println("ble " + address + " advertised " + bytes.size() + " bytes, heard by " + heard + " scan(s)");
    }
}
