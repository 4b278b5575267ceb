// Stand-in for React Native's ReactFontManager (0.63 fork): the typefaces registered per font family and style.
package com.facebook.react.views.text;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class ReactFontManager {

    private static ReactFontManager sInstance;

    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    public static synchronized ReactFontManager getInstance() {
        if (sInstance == null) {
            sInstance = new ReactFontManager();
        }
        return sInstance;
    }

    public synchronized void setTypeface(String fontFamilyName, int style, Typeface typeface) {
        mTypefaces.put(fontFamilyName + "/" + style, typeface);
    }

    public synchronized Typeface getTypeface(String fontFamilyName, int style) {
        // An unregistered family gives null here, where React Native falls back to asset or system
        // fonts.
        return mTypefaces.get(fontFamilyName + "/" + style);
    }
}
