// Stand-in for the Baidu Map SDK's OverlayOptions (renderer not rebuilt): describes an overlay;
// the map makes the overlay from it.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class OverlayOptions {

    Bundle extraInfo() {
        return null;
    }

    Overlay newOverlay() {
        return new Overlay() {
        };
    }
}
