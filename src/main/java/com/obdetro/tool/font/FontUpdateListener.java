/*
 * Callback that FontManager calls once a font requested earlier finishes loading.
 */
package com.obdetro.tool.font;

public interface FontUpdateListener {

    void forceUpdate();

}
