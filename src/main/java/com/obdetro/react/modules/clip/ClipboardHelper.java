/*
 * Wraps the Android system clipboard behind one process-wide instance that holds an application
 * context and the ClipboardManager taken from it. Read methods first check hasContent and return
 * null when there is no primary clip, then read item 0 or a given item, either raw or coerced to
 * plain, styled or HTML text. Write methods build a ClipData and replace the whole primary clip
 * with it. setItems packs a list of items under one or more MIME types, and clear replaces the
 * clip with an empty plain-text clip rather than removing it.
 */
package com.obdetro.react.modules.clip;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class ClipboardHelper {

    public static final String TAG = "a";
    /**
     * volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * helper published by another thread.
     */
    private static volatile ClipboardHelper instance;

    /**
     * Private so instances come only from getInstance; the clipboard service is looked up once
     * here and reused by every method.
     */
    private ClipboardHelper(Context context) {
        this.context = context;
        this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private ClipboardManager clipboardManager;
    private Context context;

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner one stops two threads that both saw null from each building one. Only the first
     * caller's context is used, reduced to its application context, so later context arguments are
     * ignored.
     */
    public static ClipboardHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ClipboardHelper.class) {
                if (instance == null) {
                    instance = new ClipboardHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Delegates to getTextAt with index 0, so it returns null when there is no clip or the clip
     * has no items.
     */
    public String getText(Context context) {
        return getTextAt(context, 0);
    }

    /**
     * Coerces the first item with the stored application context, so items that carry an intent or
     * URI instead of text still come back as text.
     */
    public CharSequence getStyledText() {
        if (!hasContent()) {
            return null;
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        ClipData.Item itemAt = clipData.getItemAt(0);
        CharSequence charSequence = itemAt.coerceToStyledText(context);
        return charSequence;
    }

    public CharSequence getCoercedText() {
        if (!hasContent()) {
            return null;
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        ClipData.Item itemAt = clipData.getItemAt(0);
        CharSequence charSequence = itemAt.coerceToText(context);
        return charSequence;
    }


    /**
     * Returns null both when there is no primary clip and when the manager itself returns none.
     */
    public ClipData getPrimaryClip() {
        if (!hasContent()) {
            return null;
        }
        return clipboardManager.getPrimaryClip();
    }


    /**
     * Returns text only when the clip's description lists text/plain; a clip set by setHtmlText
     * declares text/html, so it yields null here even though it carries a plain fallback.
     */
    public String getPlainText() {
        String text = null;
        if (!hasContent()) {
            return null;
        }
        ClipData primaryClip = clipboardManager.getPrimaryClip();
        if (primaryClip != null && clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription
                .MIMETYPE_TEXT_PLAIN)) {
            text = primaryClip.getItemAt(0).getText().toString();
        }
        return text;
    }


    /**
     * Reports only the first declared MIME type, e.g. "text/plain" for a clip set by setPlainText.
     */
    public String getPrimaryMimeType() {
        String mimetype = null;
        if (!hasContent()) {
            return null;
        }
        ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();
        mimetype = clipDescription.getMimeType(0);
        return mimetype;
    }


    public boolean hasContent() {
        return clipboardManager.hasPrimaryClip();
    }


    /**
     * Unlike the other readers this coerces with the caller's context. An index at or past the
     * item count returns null instead of throwing, e.g. index 2 on a two-item clip.
     */
    public String getTextAt(Context context, int index) {
        String text = null;
        if (!hasContent()) {
            return null;
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (null == clipData) {
            return null;
        }
        if (clipData.getItemCount() > index) {
            ClipData.Item itemAt = clipData.getItemAt(index);
            CharSequence charSequence = itemAt.coerceToText(context);
            text = charSequence.toString();
        }
        return text;
    }


    public void setPlainText(String label, String text) {
        ClipData clipData = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(clipData);
    }


    public CharSequence getHtmlText() {
        CharSequence charSequence = null;
        if (!hasContent()) {
            return null;
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        ClipData.Item itemAt = clipData.getItemAt(0);
        charSequence = itemAt.coerceToHtmlText(context);

        return charSequence;
    }


    /**
     * The clip holds one item carrying both forms: htmlText as markup and text as the plain
     * fallback that coerceToText returns.
     */
    public void setHtmlText(String label, String htmlText, String text) {
        ClipData clipData = ClipData.newHtmlText(label, htmlText, text);
        clipboardManager.setPrimaryClip(clipData);
    }


    public void setIntent(String label, Intent intent) {
        ClipData clipData = ClipData.newIntent(label, intent);
        clipboardManager.setPrimaryClip(clipData);
    }


    public void setUri(ContentResolver resolver, String label, Uri uri) {
        ClipData clipData = ClipData.newUri(resolver, label, uri);
        clipboardManager.setPrimaryClip(clipData);
    }


    /**
     * The single mimeType becomes a one-element array; items.get(0) seeds the clip and the rest
     * are appended in list order, so clipboard order matches the list. A null or empty list throws
     * before the clipboard is touched.
     */
    public void setItems(String label, String mimeType, List<ClipData.Item> items) {
        if (items == null || items.size() == 0) {
            throw new IllegalArgumentException("argument: items error");
        }
        int count = items.size();
        ClipData clipData = new ClipData(label, new String[]{mimeType}, items.get(0));
        for (int i = 1; i < count; i++) {
            ClipData.Item item = items.get(i);
            clipData.addItem(item);
        }
        clipboardManager.setPrimaryClip(clipData);
    }


    /**
     * Same as the single-type overload but keeps every given type in the description; the types
     * are not checked against the items.
     */
    public void setItems(String label, String[] mimeTypes, List<ClipData.Item> items) {
        if (items == null || items.size() == 0) {
            throw new IllegalArgumentException("argument: items error");
        }
        int count = items.size();
        ClipData clipData = new ClipData(label, mimeTypes, items.get(0));
        for (int i = 1; i < count; i++) {
            ClipData.Item item = items.get(i);
            clipData.addItem(item);
        }
        clipboardManager.setPrimaryClip(clipData);
    }


    /**
     * Reads index 0 of the description, so the clip must declare at least one MIME type.
     */
    public String getClipMimeType(ClipData clipData) {
        ClipDescription clipDescription = clipData.getDescription();
        String mimetype = clipDescription.getMimeType(0);
        return mimetype;
    }


    public String getMimeType(ClipDescription clipDescription) {
        String mimetype = clipDescription.getMimeType(0);
        return mimetype;
    }


    /**
     * The clip left in place holds one empty-string item, so hasContent still returns true after
     * clearing.
     */
    public void clear() {
        ClipData clipData = ClipData.newPlainText(null, "");
        clipboardManager.setPrimaryClip(clipData);
    }
}
