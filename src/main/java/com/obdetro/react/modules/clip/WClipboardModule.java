/*
 * Exposes the clipboard to JavaScript as the native module "RNXClipboardManager", doing all work
 * through the shared ClipboardHelper. copy turns a map of "types" (MIME strings) and "items" (maps
 * with optional "text" and "html") into one multi-item clip. paste reads the primary clip back
 * into a map with the same two keys and resolves a promise with it, so a paste result has the
 * shape copy reads. clear empties the clipboard.
 */
package com.obdetro.react.modules.clip;

import android.content.ClipData;
import android.content.ClipDescription;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WClipboardModule extends ReactContextBaseJavaModule {

    private static final String HTML = "html";
    private static final String TEXT = "text";
    private static final String TYPES = "types";
    private static final String ITEMS = "items";

    public WClipboardModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void clear() {
        getClipboard().clear();
    }

    @Override
    public String getName() {
        return "RNXClipboardManager";
    }

    /**
     * Both arrays are required and a missing one throws before the clipboard changes; an empty
     * items array passes here but setItems rejects it. Each item may carry text, html, both or
     * neither, with absent keys left null. Example: {types:["text/html"], items:[{text:"a",
     * html:"<b>a</b>"}]} gives a one-item clip of type text/html.
     */
    @ReactMethod
    public void copy(final ReadableMap drcd) {
        final List<String> types = new ArrayList<>();

        final List<ClipData.Item> itemList = new ArrayList<>();

        ReadableArray typesArr = drcd.getArray(TYPES);
        ReadableArray itemsArr = drcd.getArray(ITEMS);
        if (itemsArr == null) {
            throw new IllegalArgumentException("items is null");
        }
        if (typesArr == null) {
            throw new IllegalArgumentException("types is null");
        }

        for (int i = 0; i < typesArr.size(); i++) {
            String type = typesArr.getString(i);
            types.add(type);
        }

        for (int j = 0; j < itemsArr.size(); j++) {
            ReadableMap map = itemsArr.getMap(j);
            String text = null;
            String html = null;
            if (map.hasKey(TEXT)) {
                text = map.getString(TEXT);
            }

            if (map.hasKey(HTML)) {
                html = map.getString(HTML);
            }

            ClipData.Item item = new ClipData.Item(text, html);
            itemList.add(item);
        }

        // The label is empty, and the types keep the order given by JavaScript.
        getClipboard().setItems("", types.toArray(new String[types.size()]), itemList);
    }

    /**
     * Each call returns the singleton, so whichever context first reached
     * ClipboardHelper.getInstance is the one every later call uses.
     */
    public ClipboardHelper getClipboard() {
        return ClipboardHelper.getInstance(getReactApplicationContext());
    }


    /**
     * Resolves an empty map, not a rejection, when there is no clip or it has no items.
     */
    @ReactMethod
    public void paste(final Promise promise) {
        final WritableMap drcd = Arguments.createMap();

        ClipboardHelper clipboard = getClipboard();
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() == 0) {
            promise.resolve(drcd);
            return;
        }

        try {

            ClipDescription desc = clipData.getDescription();

            List<Object> desTypes = new ArrayList<>();
            for (int i = 0; i < desc.getMimeTypeCount(); i++) {
                desTypes.add(desc.getMimeType(i));
            }

            WritableArray types = Arguments.fromList(desTypes);
            List<Object> items = new ArrayList<>();
            for (int j = 0; j < clipData.getItemCount(); j++) {
                Map<String, String> map = new HashMap<>();
                ClipData.Item item = clipData.getItemAt(j);
                // text is always present in each result item, as "" when the item has none (e.g.
                // an intent-only item), while html is added only when the item has it.
                String html = item.getHtmlText();
                CharSequence text = item.getText();
                if (html != null)
                    map.put("html", html);
                if (text == null) text = "";
                map.put("text", text.toString());

                items.add(map);
            }

            WritableArray list = Arguments.fromList(items);

            drcd.putArray(TYPES, types);
            drcd.putArray(ITEMS, list);
            promise.resolve(drcd);

        } catch (Exception e) {

            // Any failure while reading the description or items rejects the promise with the
            // exception.
            promise.reject(e);
        }
    }
}
