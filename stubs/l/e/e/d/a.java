// Stand-in for the React Native fork's debug-overlay tags that the app reaches only under their
// release-build names: the tags of JS-to-native and native-to-JS bridge calls.
package l.e.e.d;

import com.facebook.debug.debugoverlay.model.DebugOverlayTag;

public class a {
    public static final DebugOverlayTag j = new DebugOverlayTag("JS->NATIVE");
    public static final DebugOverlayTag k = new DebugOverlayTag("NATIVE->JS");
}
