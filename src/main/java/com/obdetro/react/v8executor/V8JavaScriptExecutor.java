/*
 * Wraps a native V8-backed executor for the React Native bridge. The factory builds it with null
 * HybridData, and the constructor passes that to the superclass and then to the native initialize.
 */
package com.obdetro.react.v8executor;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.bridge.ReactBridge;
import com.evsafen.common.annotation.GeneratedAnnotation;

@GeneratedAnnotation
public class V8JavaScriptExecutor extends JavaScriptExecutor {


  static {
    // Loads the bridge's native libraries before any native method of this class can run.
    ReactBridge.staticInit();
  }

  public static class Factory implements JavaScriptExecutorFactory {

    @Override
    public JavaScriptExecutor create() throws Exception {
      return new V8JavaScriptExecutor(null);
    }

    @Override
    public void startSamplingProfiler() {

    }

    @Override
    public void stopSamplingProfiler(String outputPath) {

    }
  }

  public V8JavaScriptExecutor(HybridData hybridData) {
    super(hybridData);
    initialize(hybridData);
  }

  private native void initialize(HybridData hybridData);

  @Override
  public String getName() {
    return "V8JavaScriptExecutor";
  }
}
