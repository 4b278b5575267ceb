// Stand-in for React Native's CallbackImpl (0.63 fork): the JS-side callback; invoking it prints "js-callback [args]".
package com.facebook.react.bridge;

public final class CallbackImpl implements Callback {

    private boolean mInvoked;

    @Override
    public void invoke(Object... args) {
        if (mInvoked) {
            throw new RuntimeException("Illegal callback invocation from native module. This callback type only permits a single invocation from native code.");
        }
        mInvoked = true;
        JsOutput.print("js-callback " + JsOutput.json(Arguments.fromJavaArgs(args)));
    }
}
