package com.obdetro.tool.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces bundled as assets "fonts/&lt;family&gt;&lt;style suffix&gt;.ttf|.otf" (suffixes "",
 * "_bold", "_italic", "_bold_italic") and caches them, including misses.
 */
public class AssetTypefaceLoader {
    private static final String[] STYLE_SUFFIXES = {"", "_bold", "_italic", "_bold_italic"};
    private static final String[] FILE_EXTENSIONS = {".ttf", ".otf"};
    private static final String FONTS_ASSET_PATH = "fonts/";
    private static final AssetTypefaceLoader INSTANCE = new AssetTypefaceLoader();

    private final Map<String, Typeface> cache = new HashMap<>();

    public static AssetTypefaceLoader getInstance() {
        return INSTANCE;
    }

    /** style is one of Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC; null when no asset exists. */
    public synchronized Typeface getTypeface(String family, int style, AssetManager assets) {
        // Misses are cached as null too, so containsKey, not get, decides a hit; for example,
        // family "title" with style 1 uses key "title#1".
        String key = family + "#" + style;
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Typeface typeface = null;
        for (String ext : FILE_EXTENSIONS) {
            // style indexes STYLE_SUFFIXES, so it must be 0 to 3; "title" with BOLD (1) tries
            // fonts/title_bold.ttf, then fonts/title_bold.otf.
            String path = FONTS_ASSET_PATH + family + STYLE_SUFFIXES[style] + ext;
            try {
                typeface = Typeface.createFromAsset(assets, path);
                break;
            } catch (RuntimeException e) {
                // not present under this extension
            }
        }
        cache.put(key, typeface);
        return typeface;
    }
}
