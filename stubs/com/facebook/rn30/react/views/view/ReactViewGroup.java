// Stand-in for React Native 0.30's ReactViewGroup: the plain container view (same behaviour as the 0.63 one: children laid out from the top-left corner).
package com.facebook.rn30.react.views.view;

import android.content.Context;

public class ReactViewGroup extends com.facebook.react.views.view.ReactViewGroup {

    public ReactViewGroup(Context context) {
        super(context);
    }
}
