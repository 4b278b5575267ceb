// Stand-in for the Baidu Location SDK's LocationClientOption (device not rebuilt): coordinate
// type (default gcj02), repeat interval, and which sources may be used.
package com.baidu.location;

public final class LocationClientOption {
    String coorType = "gcj02";
    boolean openGps;
    int scanSpan;
    boolean isNeedAltitude;
    LocationMode mode = LocationMode.Hight_Accuracy;

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Below 1000 ms the client locates once per start, as the SDK does. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAltitude(boolean isNeedAltitude) {
        this.isNeedAltitude = isNeedAltitude;
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    /** Compass direction from the device sensors; no sensor is read here. */
    public void setNeedDeviceDirect(boolean needDeviceDirect) {
    }
}
