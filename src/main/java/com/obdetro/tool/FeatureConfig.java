/*
 * Holds one feature switch, backgroundTimerEnabled, filled from a property that defaults to false.
 */
package com.obdetro.tool;

import com.evsafen.standardwormpex.annotation.AcceptProp;

public class FeatureConfig {

    @AcceptProp(name = "RNX_BACKGROUND_TIMER_ENABLE", defaultValue = "false")
    public static boolean backgroundTimerEnabled;
}
