package com.obdetro.react.activityfork;

import com.obdetro.react.activity.TransparentReactActivity;

/** Pooled transparent React container, handed out by ActivityHolder.obtainTransparentActivityClass. */
public class TransparentRNXActivity3 extends TransparentReactActivity {
}
