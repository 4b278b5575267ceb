// Stand-in for React Native's UIManagerModuleConstantsHelper (0.63 fork, also used by the 0.30 layer): the per-manager constants exported to JS (commands, props, event types).
package com.facebook.react.uimanager;

import java.util.HashMap;
import java.util.Map;

public class UIManagerModuleConstantsHelper {

    public static Map<String, Object> createConstantsForViewManager(Object viewManager, Map<String, Integer> commands,
            Map<String, Object> bubblingEventTypes, Map<String, Object> directEventTypes) {
        Map<String, Object> constants = new HashMap<>();
        constants.put("NativeProps", ViewManagersPropertyCache.getNativeProps(viewManager.getClass()));
        if (commands != null) {
            constants.put("Commands", commands);
        }
        if (bubblingEventTypes != null) {
            constants.put("bubblingEventTypes", bubblingEventTypes);
        }
        if (directEventTypes != null) {
            constants.put("directEventTypes", directEventTypes);
        }
        return constants;
    }
}
