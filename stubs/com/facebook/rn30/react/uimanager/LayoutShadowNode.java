// Stand-in for React Native 0.30's LayoutShadowNode: the default shadow node of view managers; layout props need no engine here.
package com.facebook.rn30.react.uimanager;

public class LayoutShadowNode extends ReactShadowNode {
    public LayoutShadowNode() {
    }
}
