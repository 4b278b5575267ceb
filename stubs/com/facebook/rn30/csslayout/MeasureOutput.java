// Stand-in for React Native 0.30's css-layout MeasureOutput: the size a measure function writes back.
package com.facebook.rn30.csslayout;

public class MeasureOutput {
    public float width;
    public float height;
}
