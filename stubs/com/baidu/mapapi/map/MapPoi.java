// Stand-in for the Baidu Map SDK's MapPoi (renderer not rebuilt): a tapped base-map POI. The
// stand-in draws no base map, so the map never reports one.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapPoi {
    LatLng position;

    public LatLng getPosition() {
        return position;
    }
}
