/*
 * Names the three coordinate systems a location request can ask for, and maps each to the string
 * the location SDK expects: bd09mc maps to "bd09", and the other two map to their own names.
 */
package com.facebook.react.modules.location;

import com.evsafen.common.annotation.GeneratedAnnotation;

@GeneratedAnnotation
public enum LocationCoorType {
    gcj02,            //国家测绘局规定的地图加密偏移坐标数据
    bd09mc,           //百度自制的墨卡托坐标数据
    bd09ll;           //百度坐标系 bd09ll

    public String getCoorType() {
        switch (this) {
            case gcj02:
                return "gcj02";
            case bd09mc:
                return "bd09";
            case bd09ll:
                return "bd09ll";
            default:
                throw new RuntimeException("缺失的CoorType");
        }
    }
}
