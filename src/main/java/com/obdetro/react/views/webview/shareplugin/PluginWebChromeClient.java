package com.obdetro.react.views.webview.shareplugin;

import android.webkit.WebChromeClient;

/**
 * Chrome client that carries the id and class of the plugin it was made for.
 */
public class PluginWebChromeClient extends WebChromeClient {

    protected final String classId;
    protected final Class pluginClass;

    /**
     * Both values are fixed at construction, so subclasses can tell which plugin this client
     * serves.
     */
    public PluginWebChromeClient(String classId, Class pluginClass) {
        this.classId = classId;
        this.pluginClass = pluginClass;
    }
}
