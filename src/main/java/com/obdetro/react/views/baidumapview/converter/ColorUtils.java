/*
 * Helpers that turn color strings and opacity values into Android ARGB ints.
 */
package com.obdetro.react.views.baidumapview.converter;

import android.graphics.Color;

public class ColorUtils {
    /**
     * Alpha from 0 to 1 is scaled and truncated, so 0.5 gives 127. The input color's own alpha is
     * replaced.
     */
    public static int toColorWithOpacity(double alpha, int color) {
        int alpha_int = (int) (255 * alpha);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha_int, r, g, b);
    }

    public static int parseHexColor(String hexCode) {
        // Expands #RGB shorthand, so "#f0a" becomes "#ff00aa". Other strings go to
        // Color.parseColor unchanged, and hexCode must not be null.
        if (hexCode.length() == 4 && hexCode.charAt(0) == '#') {
            StringBuilder sb = new StringBuilder("#");
            for (int i = 1; i < 4; i++) {
                sb.append(hexCode.charAt(i)).append(hexCode.charAt(i));
            }
            hexCode = sb.toString();
        }
        return Color.parseColor(hexCode);
    }
}
