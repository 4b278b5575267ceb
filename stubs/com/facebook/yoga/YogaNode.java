// Stand-in for Yoga's YogaNode (bundled with React Native 0.63): the layout node type; no layout engine runs here.
package com.facebook.yoga;

public abstract class YogaNode {
}
