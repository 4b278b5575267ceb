// Stand-in for the Baidu Map SDK's MapLayer (renderer not rebuilt): the map's drawing layers.
package com.baidu.mapapi.map;

public enum MapLayer {
    MAP_LAYER_OVERLAY, MAP_LAYER_LOCATION, MAP_LAYER_POI
}
