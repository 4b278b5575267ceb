/*
 * Contract to bind an ActivityDelegate per project id and return the current one.
 */
package com.obdetro.react.init;

import com.obdetro.react.activity.ActivityDelegate;

public interface RNXActivityBridge {

    void setActivityIndex(int projectId);

    void bindActivity(int projectId, ActivityDelegate activity);

    ActivityDelegate getActivity();
}
