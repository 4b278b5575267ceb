// Stand-in for the Baidu Map SDK's BaiduMapOptions (renderer not rebuilt): initial map options;
// the project uses the defaults only.
package com.baidu.mapapi.map;

/**
 * This class holds no options at all, unlike the SDK's BaiduMapOptions.
 */
public final class BaiduMapOptions {
}
