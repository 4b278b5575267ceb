/*
 * Turns a set of map clusters into a nested payload and delivers it to React Native for the map
 * view's tag. Each cluster becomes a map with its centre, its pin coordinates and its size. All of
 * these go into one clusterItems array under the top-level key of the same name.
 */
package com.obdetro.react.views.baidumapview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.views.baidumapview.converter.PinOverlayOptions;

import java.util.Set;

import cluster.clustering.ClusterItem;

public class ClusterChangeEvent extends Event<ClusterChangeEvent> {

  public static final String EVENT_NAME = "topOnMapViewClusterChange";

  /**
   * Held by reference until dispatch, so the clusters are read when the event is sent, not when it
   * is created.
   */
  private Set<? extends ClusterItem<PinOverlayOptions>> clusters;

  public ClusterChangeEvent(int viewId, Set<? extends ClusterItem<PinOverlayOptions>> clusters) {
    super(viewId);
    this.clusters = clusters;
  }

  private WritableMap serializeEventData() {
    WritableArray array = Arguments.createArray();
    // A null or empty set still yields {clusterItems: []}, so the JavaScript side gets an array
    // either way.
    if(clusters != null && clusters.size() > 0){
      for (ClusterItem<PinOverlayOptions> cluster : clusters){
        WritableMap mp = Arguments.createMap();
        mp.putDouble("latitude",cluster.getPosition().latitude);
        mp.putDouble("longitude",cluster.getPosition().longitude);
        // A cluster with no items omits its inner clusterItems key. For example, a cluster holding
        // three pins yields three latitude/longitude maps plus the size from getSize.
        if(cluster.getItems().size() > 0){
          WritableArray warr = Arguments.createArray();
          for(PinOverlayOptions pin : cluster.getItems()){
            WritableMap pad = Arguments.createMap();
            pad.putDouble("latitude",pin.getPosition().latitude);
            pad.putDouble("longitude",pin.getPosition().longitude);
            warr.pushMap(pad);
          }
          mp.putArray("clusterItems",warr);
        }
        mp.putInt("size",cluster.getSize());
        array.pushMap(mp);
      }
    }
    WritableMap data = Arguments.createMap();
    data.putArray("clusterItems",array);
    return data;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
