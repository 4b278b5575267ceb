// Stand-in for the Baidu Map SDK's Overlay (renderer not rebuilt): an item the map keeps in its
// overlay list until removed; it holds the options it was added with.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {
    BaiduMap map;
    OverlayOptions options;
    Bundle extraInfo;

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
