// Stand-in for React Native's ReactNativeVersion (0.63 fork): the version the stand-in plays, 0.63 (the fork's patch level is not known: 0).
package com.facebook.react.modules.systeminfo;

import java.util.HashMap;
import java.util.Map;

public class ReactNativeVersion {
    public static final Map<String, Object> VERSION = new HashMap<>();

    static {
        VERSION.put("major", 0);
        VERSION.put("minor", 63);
        VERSION.put("patch", 0);
        VERSION.put("prerelease", null);
    }
}
