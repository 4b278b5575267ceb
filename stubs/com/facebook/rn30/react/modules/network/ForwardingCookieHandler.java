// Stand-in for React Native 0.30's ForwardingCookieHandler (fork: takes the shared ReactContext): the same
// CookieHandler over Android's WebView CookieManager as the 0.63 one.
package com.facebook.rn30.react.modules.network;

import com.facebook.react.bridge.ReactContext;

public class ForwardingCookieHandler extends com.facebook.react.modules.network.ForwardingCookieHandler {

    public ForwardingCookieHandler(ReactContext context) {
        super(context);
    }
}
