/*
 * Android service that shows a splash Presentation on a secondary display and later puts a React
 * root view into it. Callers start it with an Intent carrying a command, a display id and, for
 * init, a launch image resource id; init must come before bind for the same display id.
 * Presentations are kept per display id in an instance map, while the set of initialized ids is
 * static and shared by every instance of the service.
 */
package com.obdetro.react.multidisplay;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.obdetro.react.init.ReactIniter;
import com.evsafen.sdk.utils.LogManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MultiDisplayService extends Service {

    public static final String KEY_DISPLAY_ID = "intent_display_id";
    public static final String KEY_LAUNCH_IMAGE = "intent_launch_image";
    public static final String KEY_DISPLAY_COMMAND = "intent_display_command";
    public static final int COMMAND_INIT_PRESENTATION = 0;
    public static final int COMMAND_BIND_CONTEXT = 1;

    /**
     * Ids are added on init and never removed, so each display id is initialized at most once per
     * process, even after its presentation is dismissed or the service is recreated.
     */
    private static final Set<Integer> initializedDisplayIds = new HashSet<>();

    private final String tag = "SecondDisplayApp";
    private DisplayManager displayManager;
    private final Map<Integer, SplashPresentation> presentations = new HashMap<>();

    public MultiDisplayService() {
        LogManager.logError(tag, "SecondDisplayService: SecondDisplayService:");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.logError(tag, "SecondDisplayService: onCreate:");

        // Get the display manager used to look up displays by id.
        this.displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
    }

    private void initPresentation(Intent intent) {
        LogManager.logError(tag, "initPresentation: ");
        // Both the display id and the launch image id fall back to 1 when their extra is absent.
        int displayId = intent.getIntExtra(KEY_DISPLAY_ID, 1);

        Display display = displayManager.getDisplay(displayId);
        if (display == null) {
            LogManager.logError(tag, "Cannot find display by id " + displayId);
            return;
        }

        // A second init for an id already in the set is logged and ignored.
        if (initializedDisplayIds.contains(displayId)) {
            LogManager.logError(tag, "Cannot find display. id= " + displayId);
            return;
        }
        initializedDisplayIds.add(displayId);

        int launchImageId = intent.getIntExtra(KEY_LAUNCH_IMAGE, 1);
        // Fire up presentation
        SplashPresentation presentation = new SplashPresentation(this, display, launchImageId);
        presentations.put(displayId, presentation);
        presentation.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                presentations.remove(displayId);
            }
        });
        // A system alert window type is used because a Service has no activity window token to
        // attach a dialog to.
        presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        presentation.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogManager.logError(tag, "SecondDisplayService: onStartCommand: intent=" + intent + " flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        if (intent == null) {
            return START_NOT_STICKY;
        }

        // A missing command extra reads as -1 and is ignored; any non-negative value other than
        // the two known commands throws.
        int command = intent.getIntExtra(KEY_DISPLAY_COMMAND, -1);
        if (command < 0) {
            return START_NOT_STICKY;
        }

        switch (command) {
            case COMMAND_INIT_PRESENTATION:
                initPresentation(intent);
                break;
            case COMMAND_BIND_CONTEXT:
                bindReactContext(intent);
                break;
            default:
                throw new RuntimeException("Unknown multi display command: " + command);
        }

        // Not sticky, so the system won't restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void bindReactContext(Intent intent) {
        LogManager.logError(tag, "bindRNXContextToPresentation: ");
        // The initer arrives as a Serializable extra under "INTENT_REACT_INITER", so the intent
        // must carry extras.
        ReactIniter initer = (ReactIniter) intent.getExtras().getSerializable("INTENT_REACT_INITER");

        int displayId = intent.getIntExtra(KEY_DISPLAY_ID, 1);

        Display display = displayManager.getDisplay(displayId);
        if (display == null) {
            LogManager.logError(tag, "Cannot find display by id " + displayId);
            return;
        }

        SplashPresentation presentation = presentations.get(displayId);
        // Binding requires a prior successful init for this display id and its presentation still
        // present in the map.
        if (!initializedDisplayIds.contains(displayId) || presentation == null) {
            LogManager.logError(tag, "Haven't init presentation. id=" + displayId);
            return;
        }

        presentation.bindReactContext(initer);
    }
}
