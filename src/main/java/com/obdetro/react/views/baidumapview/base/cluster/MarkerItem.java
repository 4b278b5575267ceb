package com.obdetro.react.views.baidumapview.base.cluster;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/**
 * An item the map's cluster manager groups: where it is and the icon it is shown with.
 */
public interface MarkerItem {
    LatLng getPosition();

    BitmapDescriptor getBitmapDescriptor();
}
