// Stand-in for the Baidu Map SDK's TextureMapView (renderer not rebuilt): see MapViewBase. The
// logo, scale bar and zoom buttons are drawn by the SDK's renderer, so here they have no size.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;

public final class TextureMapView extends MapViewBase {

    /**
     * Options are ignored here; the SDK applies them.
     */
    public TextureMapView(Context context, BaiduMapOptions options) {
        super(context, null);
    }

    public final void setLogoPosition(LogoPosition position) {
    }

    public void showScaleControl(boolean show) {
    }

    public void showZoomControls(boolean show) {
    }

    public void setScaleControlPosition(Point position) {
    }

    public int getScaleControlViewWidth() {
        return 0;
    }

    public int getScaleControlViewHeight() {
        return 0;
    }
}
