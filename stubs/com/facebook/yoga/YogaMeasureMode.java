// Stand-in for Yoga's YogaMeasureMode (bundled with React Native 0.63): how a measure size constrains a node.
package com.facebook.yoga;

public enum YogaMeasureMode {
    UNDEFINED,
    EXACTLY,
    AT_MOST
}
