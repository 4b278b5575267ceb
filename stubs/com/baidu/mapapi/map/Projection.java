// Stand-in for the Baidu Map SDK's Projection (renderer not rebuilt): screen point to coordinate
// on the map's current camera (Mercator, 2^(18 - zoom) metres per pixel, target at the centre).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        return point == null ? null : map.fromScreen(point.x, point.y);
    }
}
