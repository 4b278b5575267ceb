/*
 * Fans a single Baidu map status-change listener out to any number of registered listeners. One
 * instance is set on the map, and addListener collects subscribers. Each start, change and finish
 * callback then loops over the set and forwards the same MapStatus. The set is a HashSet, so
 * adding the same listener twice registers it once, and the call order among listeners is
 * unspecified.
 */
package com.obdetro.react.views.baidumapview;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;

import java.util.HashSet;
import java.util.Set;

public class MapStatusDispatcher implements BaiduMap.OnMapStatusChangeListener {

  /**
   * Adding to this set while a callback loop iterates over it throws
   * ConcurrentModificationException, so listeners must not call addListener from inside a
   * callback.
   */
  private Set<BaiduMap.OnMapStatusChangeListener> listeners;

  public MapStatusDispatcher() {
    listeners = new HashSet<>();
  }

  public void addListener(BaiduMap.OnMapStatusChangeListener listener) {
    this.listeners.add(listener);
  }


  @Override
  public void onMapStatusChangeStart(MapStatus mapStatus) {
    for (BaiduMap.OnMapStatusChangeListener listener : listeners) {
      listener.onMapStatusChangeStart(mapStatus);
    }
  }

  @Override
  public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

  }

  @Override
  public void onMapStatusChange(MapStatus mapStatus) {
    for (BaiduMap.OnMapStatusChangeListener listener : listeners) {
      listener.onMapStatusChange(mapStatus);
    }
  }

  @Override
  public void onMapStatusChangeFinish(MapStatus mapStatus) {
    for (BaiduMap.OnMapStatusChangeListener listener : listeners) {
      listener.onMapStatusChangeFinish(mapStatus);
    }
  }
}
