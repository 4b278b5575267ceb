// Stand-in for Yoga's YogaMeasureFunction (bundled with React Native 0.63): a node's own size computation.
package com.facebook.yoga;

public interface YogaMeasureFunction {
    long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode);
}
