/*
 * Gives overlay views and view groups a shared string id accessor.
 */
package com.obdetro.react.views.baidumapview.base;

public interface OverlayIdentifiable {
    public String getOverlayId();
}
