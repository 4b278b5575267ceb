// Stand-in for React Native's LayoutShadowNode (0.63 fork): the default shadow node of view managers; layout props need no engine here.
package com.facebook.react.uimanager;

/**
 * Unlike React Native's LayoutShadowNode, this stub declares no layout props such as width or
 * flex.
 */
public class LayoutShadowNode extends ReactShadowNodeImpl {
    public LayoutShadowNode() {
    }
}
