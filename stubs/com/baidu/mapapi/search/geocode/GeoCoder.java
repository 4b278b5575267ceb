// Stand-in for the Baidu Map SDK's GeoCoder (geocoding server not rebuilt); the project only
// declares one, it never makes a request.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
    private GeoCoder() {
    }
}
