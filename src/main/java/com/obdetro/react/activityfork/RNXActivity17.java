package com.obdetro.react.activityfork;

import com.obdetro.react.activity.RNXActivity;

/** Pooled React container, handed out by ActivityHolder.obtainEmptyActivityClass. */
public class RNXActivity17 extends RNXActivity {
}
