package com.obdetro.react.modules.ping;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * JS side of the heartbeat: JS answers each ping through RNXPing.reply.
 */
public interface PingReceiver extends JavaScriptModule {
    /**
     * The id tells one ping apart from another.
     */
    void ping(int id);
}
