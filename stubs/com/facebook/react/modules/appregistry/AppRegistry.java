// Stand-in for React Native's AppRegistry JS module (0.63 fork): calls are printed as "js-app run MODULE {params}" / "js-app unmount TAG".
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface AppRegistry extends JavaScriptModule {
    void runApplication(String appKey, WritableMap appParameters);

    void unmountApplicationComponentAtRootTag(int rootNodeTag);
}
