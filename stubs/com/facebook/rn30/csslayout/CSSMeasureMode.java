// Stand-in for React Native 0.30's css-layout CSSMeasureMode: how a measure size constrains a node.
package com.facebook.rn30.csslayout;

public enum CSSMeasureMode {
    UNDEFINED,
    EXACTLY,
    AT_MOST
}
