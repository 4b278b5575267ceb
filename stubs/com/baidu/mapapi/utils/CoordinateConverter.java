// Stand-in for the Baidu Map SDK's CoordinateConverter (SDK not rebuilt): converts a GPS (WGS84),
// COMMON (GCJ02) or BD09MC point to BD09LL with the public formulas in CoordTrans.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapsdkplatform.comapi.util.CoordTrans;

public class CoordinateConverter {
    private LatLng coord;
    private CoordType from;

    public enum CoordType {
        GPS, COMMON, BD09LL, BD09MC
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public CoordinateConverter from(CoordType from) {
        this.from = from;
        return this;
    }

    public LatLng convert() {
        if (coord == null || from == null) {
            return null;
        }
        switch (from) {
            case GPS:
                return CoordTrans.wgsToBaidu(coord);
            case COMMON:
                return CoordTrans.gcjToBaidu(coord);
            case BD09MC:
                return CoordTrans.mc2ll(coord);
            default:
                return coord;
        }
    }
}
