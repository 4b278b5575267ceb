package lib.core.react;

import android.content.Context;
import android.os.Bundle;

import com.facebook.react.ReactRootView;

/**
 * Root view used for RN30 projects (mounted through RNReflectionHelper); keeps the RN30 names
 * getLaunchOptions and unmount.
 */
public class ReactRootViewImpl extends ReactRootView {

    public ReactRootViewImpl(Context context) {
        super(context);
    }

    /**
     * The same bundle as getAppProperties, under the RN30 name.
     */
    public Bundle getLaunchOptions() {
        return getAppProperties();
    }

    public void unmount() {
        unmountReactApplication();
    }
}
