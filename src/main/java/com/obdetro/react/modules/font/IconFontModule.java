/*
 * Registers fonts that JavaScript asks for through the module named "FontLoader". Each non-empty
 * key of the given map is a font name, and its value is passed with it to the shared FontManager.
 * The names are kept so that onCatalystInstanceDestroy can remove the same typefaces from
 * FontManager when the React instance goes away.
 */
package com.obdetro.react.modules.font;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.obdetro.tool.font.FontManager;
import com.evsafen.sdk.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class IconFontModule extends ReactContextBaseJavaModule {
    private static final String NAME = "FontLoader";

    /**
     * Names are kept in registration order; a name registered twice appears twice and is removed
     * twice on teardown.
     */
    private List<String> registerFonts = new ArrayList<>();
    public IconFontModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        for (String font : registerFonts) {
            FontManager.getInstance().removeTypeface(font);
        }

        registerFonts.clear();
    }

    @ReactMethod
    public void registerOnlineFonts(ReadableMap fonts) {
        LogManager.logKeyValue("IconFont", String.valueOf(fonts));
        if (fonts == null) {
            return;
        }

        ReadableMapKeySetIterator iterator = fonts.keySetIterator();
        while (iterator.hasNextKey()) {
            String fontName = iterator.nextKey();
            if (TextUtils.isEmpty(fontName)) {
                continue;
            }

            // The name is recorded before loadFont runs, so it is still removed on teardown even
            // if loadFont throws.
            registerFonts.add(fontName);

            FontManager.getInstance().loadFont(getReactApplicationContext(), fontName, fonts.getString(fontName));
        }
    }
}
