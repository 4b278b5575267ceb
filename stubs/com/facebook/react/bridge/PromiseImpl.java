// Stand-in for React Native's PromiseImpl (0.63 fork): settles once through its resolve/reject callbacks; a JS-side promise prints "resolve {json}" / "reject CODE message".
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {

    private static final String DEFAULT_ERROR = "EUNSPECIFIED";

    private Callback mResolve;
    private Callback mReject;
    private final boolean mToJs;
    private boolean mSettled;

    public PromiseImpl(Callback resolve, Callback reject) {
        mResolve = resolve;
        mReject = reject;
        mToJs = false;
    }

    PromiseImpl() {
        mToJs = true;
    }

    @Override
    public void resolve(Object value) {
        if (mToJs && !mSettled) {
            JsOutput.print("resolve " + JsOutput.json(Arguments.makeNativeObject(value)));
        } else if (mResolve != null) {
            mResolve.invoke(value);
        }
        mSettled = true;
        mResolve = null;
        mReject = null;
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, null, throwable, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, null, throwable, null);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }

    @Override
    public void reject(String message) {
        reject(null, message, null, null);
    }

    private void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        if (code == null) {
            code = DEFAULT_ERROR;
        }
        if (message == null) {
            message = throwable != null && throwable.getMessage() != null ? throwable.getMessage() : "Error not specified.";
        }
        if (mToJs && !mSettled) {
            JsOutput.print("reject " + code + " " + message + (userInfo != null ? " " + JsOutput.json(userInfo) : ""));
        } else if (mReject != null) {
            // Unlike React Native, no nativeStackAndroid stack frames are added to this error map
            // when a throwable is given.
            WritableNativeMap error = new WritableNativeMap();
            error.putString("code", code);
            error.putString("message", message);
            error.putMap("userInfo", userInfo);
            mReject.invoke(error);
        }
        mSettled = true;
        mResolve = null;
        mReject = null;
    }
}
