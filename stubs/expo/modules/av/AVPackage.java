// Stand-in for expo-av's AVPackage (expo-av 8.7.0 needs ExoPlayer 2.9.2 and android-scalablevideoview, which
// no registry here serves): registers its module ExponentAV and its view ExpoVideoView, which play through
// the device's own MediaPlayer.
package expo.modules.av;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.unimodules.core.BasePackage;
import org.unimodules.core.ExportedModule;
import org.unimodules.core.ViewManager;

public class AVPackage extends BasePackage {

    @Override
    public List<ExportedModule> createExportedModules(Context context) {
        return Collections.<ExportedModule>singletonList(new AVModule(context));
    }

    @Override
    public List<ViewManager> createViewManagers(Context context) {
        return Collections.<ViewManager>singletonList(new VideoViewManager());
    }
}
