// Stand-in for React Native's JavaScriptModule (0.63 fork): marker of JS-side interfaces; getJSModule returns a printing proxy.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
