// Stand-in for Yoga's YogaMeasureOutput (bundled with React Native 0.63): packs a measured width and height into one long, as Yoga does.
package com.facebook.yoga;

public class YogaMeasureOutput {

    public static long make(int width, int height) {
        return ((long) Float.floatToRawIntBits(width)) << 32 | (Float.floatToRawIntBits(height) & 0xFFFFFFFFL);
    }
}
