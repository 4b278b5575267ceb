// Stand-in for React Native's ReactApplicationContext (0.63 fork): the ReactContext of one React instance, carrying its project id.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context, String projectId) {
        super(context.getApplicationContext());
        mProjectId = projectId;
    }
}
