/*
 * A plain Android View with only the three standard constructors, adding no drawing, state or
 * behavior of its own.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MyLocationView extends View {

  public MyLocationView(Context context) {
    super(context);
  }

  public MyLocationView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
