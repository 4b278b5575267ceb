// Stand-in for the Baidu Map SDK's UiSettings (renderer not rebuilt): which gestures and controls
// are on, kept as set (the stand-in handles taps only).
package com.baidu.mapapi.map;

public final class UiSettings {
    boolean compass = true, scroll = true, zoom = true, rotate = true, overlook = true;

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scroll = zoom = rotate = overlook = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlook = enabled;
    }
}
