/*
 * Exposes an action-sheet method to JavaScript. showActionSheetWithOptions turns the options map
 * into AlertButton objects indexed by position and picks the cancel and destructive entries by
 * index. Once the current activity is available, showAlert builds and shows an AlertView in
 * action-sheet style. Tapping an item reports its option index to the JavaScript callback.
 */
package com.obdetro.react.modules.alert;

import android.app.Activity;

import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionSheet module
 */
public class ActionSheetModule extends ReactContextBaseJavaModule {

  private static final String NAME = "ActionSheetManager";

  public ActionSheetModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Applies tintColor to both the sheet and its text; the callback receives the tapped button's
   * index and an empty string.
   */
  private void showAlert(final Callback callback,
                         String title,
                         List<AlertButton> items,
                         AlertButton cancelItem,
                         List<AlertButton> destructiveItems,
                         Integer tintColor,
                         Activity activity) {
    new AlertView.Builder(activity).setStyle(AlertView.Style.ActionSheet)
        .setTitle(title)
        .setCancel(cancelItem).setDestructive(destructiveItems)
        .setOthers(items)
        .setTintColor(tintColor).setTextTintColor(tintColor)
        .setOnItemClickListener(new OnItemClickListener<AlertButton>() {
          @Override
          public void onItemClick(int position, AlertButton button) {
            callback.invoke(button.getIndex(), "");
          }
        }).build().show();
  }

  @ReactMethod
  public void showActionSheetWithOptions(ReadableMap options, final Callback callback) {
    String title = null;
    if (options.hasKey("title")) {
      title = options.getString("title");
    }
    ReadableArray optionsList = null;
    if (options.hasKey("options")) {
      optionsList = options.getArray("options");
    }
    // Each option string becomes an AlertButton carrying its position, so Save, Delete, Cancel
    // yield indices 0, 1 and 2, which come back through the callback.
    final List<AlertButton> items = new ArrayList<>();
    if (optionsList != null) {
      for (int i = 0, length = optionsList.size(); i < length; i++) {
        items.add(new AlertButton(i, optionsList.getString(i)));
      }
    }
    Integer cancelButtonIndex = null;
    if (options.hasKey("cancelButtonIndex")) {
      cancelButtonIndex = options.getInt("cancelButtonIndex");
    }
    AlertButton cancelItem = null;
    // The cancel entry is the same object already held in items, not a copy. An index outside
    // 0..size-1 makes List.get throw before anything is shown.
    if (cancelButtonIndex != null) {
      cancelItem = items.get(cancelButtonIndex);
    }

    Integer destructiveButtonIndex = null;
    if (options.hasKey("destructiveButtonIndex")) {
      destructiveButtonIndex = options.getInt("destructiveButtonIndex");
    }
    final List<AlertButton> destructiveItems = new ArrayList<>();
    if (destructiveButtonIndex != null) {
      destructiveItems.add(items.get(destructiveButtonIndex));
    }

    Integer tintColor = null;
    if (options.hasKey("tintColor")) {
      tintColor = options.getInt("tintColor");
    }

    final String finalTitle = title;
    final AlertButton finalCancelItem = cancelItem;
    final Integer finalTintColor = tintColor;
    // With no current activity the sheet is not shown and the callback is never invoked.
    getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
      @Override
      public void operate(Activity currentActivity) {
        if (currentActivity != null) {
          showAlert(callback, finalTitle, items, finalCancelItem, destructiveItems, finalTintColor, currentActivity);
        }
      }
    });
  }


  /**
   * Only the first callback is invoked, and always with a fixed message.
   */
  @ReactMethod
  public void showShareActionSheetWithOptions(ReadableMap options, final Callback callback, final Callback callback2) {
    // not support in android
    callback.invoke("not support in android");
  }
}
