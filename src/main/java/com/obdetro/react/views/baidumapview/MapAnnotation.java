/*
 * Mutable data holder for an id, a Baidu LatLng position, title and snippet strings, and a
 * clickable flag.
 */
package com.obdetro.react.views.baidumapview;

import com.baidu.mapapi.model.LatLng;

public class MapAnnotation {
  public String id;
  public LatLng position;
  public String title;
  public String snippet;
  public boolean clickable;
}
