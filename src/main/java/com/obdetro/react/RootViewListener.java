/*
 * Receives a root's child count on size change, plus a ready signal.
 */
package com.obdetro.react;

public interface RootViewListener {
    void onRootSizeChanged(int childCount);
    void onRootReady();
}
