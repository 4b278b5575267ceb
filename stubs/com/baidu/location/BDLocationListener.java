// Stand-in for the Baidu Location SDK's BDLocationListener (device not rebuilt): receives results.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
