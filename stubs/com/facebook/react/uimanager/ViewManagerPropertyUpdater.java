// Stand-in for React Native's ViewManagerPropertyUpdater (0.63 fork): only hosts the setter interfaces the project's *PropertySetter classes implement.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

/**
 * Unlike React Native's, this stub has no updateProps; ViewManagersPropertyCache applies the
 * props.
 */
public class ViewManagerPropertyUpdater {

    public interface Settable {
        void getProperties(Map<String, String> props);
    }

    public interface ViewManagerSetter<T extends ViewManager, V extends View> extends Settable {
        void setProperty(T manager, V view, String name, Object value);
    }
}
