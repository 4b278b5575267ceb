// Stand-in for the Baidu Map SDK's MapView (renderer not rebuilt): see MapViewBase; inflatable
// from layouts.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;

public final class MapView extends MapViewBase {

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The style file only changes how tiles look; no tiles are drawn here. */
    public static void setCustomMapStylePath(String path) {
    }
}
