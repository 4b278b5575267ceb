/*
 * Cluster marker item at a position fixed at construction, always drawn with the bundled pin
 * drawable.
 */
package com.obdetro.react.views.baidumapview.converter;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.model.LatLng;
import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.views.baidumapview.base.cluster.MarkerItem;

public class PinOverlayOptions implements MarkerItem {
    private final LatLng position;

    public PinOverlayOptions(LatLng position) {
        this.position = position;
    }

    @Override
    public BitmapDescriptor getBitmapDescriptor() {
        // A new descriptor is built from the resource on every call.
        return BitmapDescriptorFactory.fromResource(R.drawable.map_pin);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
}
