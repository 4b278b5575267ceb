// Stand-in for the Baidu Map SDK's MapStatusUpdate (renderer not rebuilt): a pending camera change,
// either a (partial) status or bounds to fit into a width x height area (0 = the map view's size).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    final MapStatus status;
    final LatLngBounds bounds;
    final int width, height;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds, int width, int height) {
        this.status = status;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }
}
