/*
 * Shows native confirmation dialogs for JavaScript and lets JavaScript close them again by the id
 * it chose. alert converts the button list and waits for the current activity, then showAlert
 * builds a non-cancelable ChooseDialog and records it in dialogMap. A button press removes the
 * entry and reports the pressed button's index through the callback. hidden looks the id up in the
 * same map, dismisses the dialog and settles a promise with a code. Both paths share dialogMap, so
 * an id stays findable only from show until a click or a hidden call.
 */
package com.obdetro.react.modules.alertmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.update.ChooseDialog;
import com.evsafen.sdk.update.ScreenDialog;
import com.evsafen.sdk.utils.LogManager;

import java.lang.ref.WeakReference;

import app.bridge.ArgumentsExt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertManager extends ReactContextBaseJavaModule {

    public AlertManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXAlertManager";
    }

    /**
     * Keyed by the caller's id. Dialog and activity are held weakly, so an entry does not keep
     * either alive. A reused id overwrites the earlier entry.
     */
    SparseArray<Pair<WeakReference<ChooseDialog>, WeakReference<Activity>>> dialogMap = new SparseArray<>();

    @SuppressLint("NewApi")
    private void showAlert(final int id, String title, String message, JSONArray buttons, final Callback callback, final Activity activity) {
        // A missing or dying activity only logs and returns, so the callback is never invoked for
        // this id.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            LogManager.logError(getName(), "showDialog error");
            return;
        }
        ChooseDialog.ChooseDialogBuilder chooseDialogBuilder = new ChooseDialog.ChooseDialogBuilder(activity);
        chooseDialogBuilder.setTitle(title);
        chooseDialogBuilder.setMessage(message);
        try {
            // With zero or one button entry, a single button is shown. It takes its label from the
            // first entry's "text", or a default label when the array is empty, and always reports
            // index 0.
            if (buttons.length() <= 1) {
                final String buttonText = buttons.length() == 1 ? buttons.getJSONObject(0).getString("text") : "知道了";
                chooseDialogBuilder.setSingleButton(buttonText, new ScreenDialog.Callbacks.OnExitListener() {
                    @Override
                    public void onClick() {
                        dialogMap.remove(id);
                        callback.invoke(0);
                    }
                });
            } else {
                // Only the first two entries are used. An entry without "type" counts as positive
                // at index 0 and negative at index 1. Positive goes to the second button slot and
                // negative to the first. For [{text:"OK"},{text:"Cancel"}], OK reports 0 from the
                // second slot and Cancel reports 1 from the first.
                for (int i = 0; i < Math.min(buttons.length(), 2); i++) {
                    final JSONObject button = buttons.getJSONObject(i);
                    String type = button.optString("type");
                    if (TextUtils.isEmpty(type)) {
                        type = i == 0 ? "positive" : "negative";
                    }
                    if ("positive".equals(type)) {
                        final int index = i;
                        chooseDialogBuilder.setSecondButton(button.getString("text"), new ScreenDialog.Callbacks.OnDownloadListener() {
                            @Override
                            public void onClick() {
                                dialogMap.remove(id);
                                callback.invoke(index);
                            }
                        });
                    }
                    if ("negative".equals(type)) {
                        final int index = i;
                        chooseDialogBuilder.setFirstButton(button.getString("text"), new ScreenDialog.Callbacks.OnExitListener() {
                            @Override
                            public void onClick() {
                                dialogMap.remove(id);
                                callback.invoke(index);
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            // An entry without "text" or a non-object entry lands here. The dialog is still shown
            // with whatever buttons were set before the failure.
            LogManager.logKeyValue(getName(), ThrowableFormatter.formatThrowable(e));
        }
        ChooseDialog dialog = chooseDialogBuilder.create();
        // Back presses and outside touches do not cancel it, so it closes through a button or
        // hidden().
        dialog.setCancelable(false);
        dialog.show();
        dialogMap.put(id, new Pair<>(new WeakReference<>(dialog), new WeakReference<>(activity)));
    }


    @ReactMethod
    public void alert(final int id, final String title, final String message, final ReadableArray buttons, final Callback callback) {
        final JSONArray jsonArray = ArgumentsExt.readableArrayToJsonArray(buttons);
        // The activity arrives asynchronously and may be null; showAlert checks for that.
        getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                showAlert(id, title, message, jsonArray, callback, activity);
            }
        });
    }

    @ReactMethod
    @SuppressLint("NewApi")
    public void hidden(int id, Promise promise) {
        Pair<WeakReference<ChooseDialog>, WeakReference<Activity>> objectWeakReferencePair = dialogMap.get(id);
        // Code 1001 covers an unknown id and an entry whose dialog or activity has been collected.
        if (objectWeakReferencePair == null || objectWeakReferencePair.first.get() == null || objectWeakReferencePair.second.get() == null) {
            promise.reject("1001", "can't find id " + id);
        } else {
            // The entry is dropped before the activity check, so a finished activity's entry is
            // discarded too. Closing here never invokes the alert's button callback.
            dialogMap.remove(id);
            Activity activity = objectWeakReferencePair.second.get();
            if (activity.isDestroyed() || activity.isFinishing()) {
                promise.reject("1001", "activity is finished " + id);
                return;
            }
            ChooseDialog dialog = objectWeakReferencePair.first.get();
            if (dialog.isShowing()) {
                dialog.dismiss();
                promise.resolve("succ");
            } else {
                promise.reject("1002", "not showing");
            }
        }
    }
}
