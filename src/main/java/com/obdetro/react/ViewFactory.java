/*
 * Creates a View on demand for the Context it is given.
 */
package com.obdetro.react;

import android.content.Context;
import android.view.View;

public interface ViewFactory {
    View createView(Context context);
}
