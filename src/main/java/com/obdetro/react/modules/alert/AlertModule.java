/*
 * Backs the alert bridge method. alertWithArgs checks that an activity is alive, then turns the
 * title, message, buttons, cancel and destructive keys and the input type into an AlertView. The
 * type also selects an optional input layout. When a button is tapped, the listener reads that
 * layout and passes the button index plus the entered text, a login/password map, or an empty
 * string to the JavaScript callback.
 */
package com.obdetro.react.modules.alert;

import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import cn.com.everyphant.jumbo.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * react alert view
 */
public class AlertModule extends ReactContextBaseJavaModule {

    private static final String NAME = "RCTAlertManager";

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_BUTTONS = "buttons";
    private static final String KEY_CANCEL_BUTTON_KEY = "cancelButtonKey";
    private static final String KEY_DESTRUCTIVE_BUTTON_KEY = "destructiveButtonKey";
    private static final String KEY_TYPE = "type";

    public AlertModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void alertWithArgs(ReadableMap args, final Callback callback) {

        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check isFinishing
        // alone.
        boolean showTip;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            showTip = getCurrentActivity() != null
                    && !getCurrentActivity().isFinishing()
                    && !getCurrentActivity().isDestroyed();
        } else {
            showTip = getCurrentActivity() != null
                    && !getCurrentActivity().isFinishing();
        }

        // With no usable activity the callback still fires once, with index 0 and an empty string,
        // so the caller gets a result even though no alert appears.
        if (!showTip) {
            callback.invoke(0, "");
            return;
        }

        String title = null;
        if (args.hasKey(KEY_TITLE)) {
            title = args.getString(KEY_TITLE);
        }
        String message = null;
        if (args.hasKey(KEY_MESSAGE)) {
            message = args.getString(KEY_MESSAGE);
        }
        ReadableArray items = null;
        if (args.hasKey(KEY_BUTTONS)) {
            items = args.getArray(KEY_BUTTONS);
        }

        // Each button arrives as a one-entry map keyed by its own position as a string, for
        // example [{0: OK}, {1: Cancel}]. The label of entry i is read under the key for i, and i
        // becomes the index reported back on click.
        final List<AlertButton> buttons = new ArrayList<>();
        if (items != null) {
            for (int i = 0, length = items.size(); i < length; i++) {
                ReadableMap readableMap = items.getMap(i);
                final String label = readableMap.getString(Integer.toString(i));
                buttons.add(new AlertButton(i, label));
            }
        }

        // The cancel and destructive keys arrive as numeric strings, so "1" selects
        // buttons.get(1). A non-numeric value makes Integer.valueOf throw NumberFormatException,
        // and an out-of-range one makes get throw.
        Integer cancelButtonKey = null;
        if (args.hasKey(KEY_CANCEL_BUTTON_KEY)) {
            String value = args.getString(KEY_CANCEL_BUTTON_KEY);
            cancelButtonKey = Integer.valueOf(value);
        }
        AlertButton cancelItem = null;
        if (cancelButtonKey != null) {
            cancelItem = buttons.get(cancelButtonKey);
        }

        Integer destructiveButtonKey = null;
        if (args.hasKey(KEY_DESTRUCTIVE_BUTTON_KEY)) {
            String value = args.getString(KEY_DESTRUCTIVE_BUTTON_KEY);
            destructiveButtonKey = Integer.valueOf(value);
        }
        AlertButton destructiveItem = null;
        if (destructiveButtonKey != null) {
            destructiveItem = buttons.get(destructiveButtonKey);
        }
        List<AlertButton> destructiveItems = new ArrayList<>();
        if (destructiveItem != null) {
            destructiveItems.add(destructiveItem);
        }

        // fromName maps unknown or missing type strings to DEFAULT, so the switch below always
        // sees a constant.
        AlertType alertType = AlertType.DEFAULT;
        if (args.hasKey(KEY_TYPE)) {
            String name = args.getString(KEY_TYPE);
            alertType = AlertType.fromName(name);
        }

        View contentView = null;

        // Both text types share one layout containing R.id.edit_text; SECURE_TEXT only switches
        // its input type to a password. LOGIN_PASSWORD uses a layout with both R.id.login and
        // R.id.edit_text, and DEFAULT adds no extra view.
        switch (alertType) {
            case SECURE_TEXT: {
                contentView = View.inflate(getReactApplicationContext(), R.layout.alterview_ext_edittext, null);
                EditText editText = (EditText) contentView.findViewById(R.id.edit_text);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            }
            case PLAIN_TEXT: {
                contentView = View.inflate(getReactApplicationContext(), R.layout.alterview_ext_edittext, null);
                break;
            }
            case LOGIN_PASSWORD:
                contentView = View.inflate(getReactApplicationContext(), R.layout.alterview_ext_login_pwd, null);
                break;
            case DEFAULT:
                break;
        }

        // Copied into final locals so the anonymous listener can capture them.
        final View finalContentView = contentView;
        final AlertType finalAlertType = alertType;
        new AlertView.Builder(getCurrentActivity())
                .setTitle(title).setMessage(message)
                .setCancel(cancelItem).setDestructive(destructiveItems)
                .setOthers(buttons)
                .setOnItemClickListener(new OnItemClickListener<AlertButton>() {
                    @Override
                    public void onItemClick(int position, AlertButton button) {
                        // Defaults to an empty string. The inputs are read at click time, so the
                        // callback carries what the user had typed when the button was pressed.
                        Object data = "";
                        if (finalContentView != null) {
                            switch (finalAlertType) {
                                case SECURE_TEXT:
                                case PLAIN_TEXT: {
                                    EditText editText = (EditText) finalContentView.findViewById(R.id.edit_text);
                                    data = editText.getText().toString();
                                    break;
                                }
                                case LOGIN_PASSWORD: {
                                    // "login" is read from R.id.login, "password" from the
                                    // R.id.edit_text password field.
                                    WritableMap params = Arguments.createMap();
                                    EditText editText = (EditText) finalContentView.findViewById(R.id.login);
                                    params.putString("login", editText.getText().toString());
                                    editText = (EditText) finalContentView.findViewById(R.id.edit_text);
                                    params.putString("password", editText.getText().toString());
                                    data = params;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        callback.invoke(button.getIndex(), data);
                    }
                })
                .setContentView(contentView)
                .build().show();
    }
}
