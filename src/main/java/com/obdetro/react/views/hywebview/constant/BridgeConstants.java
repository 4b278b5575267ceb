/*
 * JS_BRIDGE_NAME is the page object whose _android2js receives native messages.
 */
package com.obdetro.react.views.hywebview.constant;

public class BridgeConstants {

    public static final String JS_BRIDGE_NAME = "WebViewJavascriptBridge";
    public static final String NATIVE_BRIDGE_NAME = "BlibeeRNXBridge";
}
