/*
 * Registers the TextInputFormat view managers with the React host: the rn30 variant in the preload
 * list and the standard one as an extra view manager.
 */
package com.evsafen.sdk.view.formattext;

import androidx.annotation.NonNull;

import app.bridge.BaseReactPackage;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.rn30.react.uimanager.ViewManager;
import com.obdetro.react.init.ReactInitMarker;

import java.util.Arrays;
import java.util.List;

/**
 * @Description 格式化输入框
 **/
@ReactInitMarker
public class TextInputFormatPackage extends BaseReactPackage {
    @Override
    public List<ViewManager> getPreloadViewManagers(@NonNull ReactApplicationContext reactApplicationContext) {
        // Each call builds a new manager instance.
        return Arrays.<ViewManager>asList(
                new com.evsafen.sdk.view.formattext.rn30.TextInputFormatManager()
        );
    }


    @Override
    public List<com.facebook.react.uimanager.ViewManager> getExtraViewManagers(ReactApplicationContext reactContext) {
        // Both managers return the name TextInputFormat, one per list.
        return Arrays.<com.facebook.react.uimanager.ViewManager>asList(new TextInputFormatManager());
    }
}
