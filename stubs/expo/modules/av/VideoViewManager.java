// Stand-in for expo-av's video view manager ExpoVideoView (see AVPackage): ExpoVideoView plays its `source`
// ({uri}) as `status.shouldPlay` says.
package expo.modules.av;

import android.content.Context;
import android.net.Uri;

import org.unimodules.core.ViewManager;
import org.unimodules.core.arguments.ReadableArguments;
import org.unimodules.core.interfaces.ExpoProp;

public class VideoViewManager extends ViewManager<ExpoVideoView> {

    @Override
    public String getName() {
        return "ExpoVideoView";
    }

    @Override
    public ExpoVideoView createViewInstance(Context context) {
        return new ExpoVideoView(context);
    }

    @Override
    public ViewManagerType getViewManagerType() {
        return ViewManagerType.SIMPLE;
    }

    @ExpoProp(name = "source")
    public void setSource(ExpoVideoView view, ReadableArguments source) {
        view.setSource(source == null ? null : Uri.parse(source.getString("uri")));
    }

    @ExpoProp(name = "status")
    public void setStatus(ExpoVideoView view, ReadableArguments status) {
        // Only shouldPlay is read. expo-av also applies volume, position and looping.
        view.setShouldPlay(status.getBoolean("shouldPlay"));
    }

    @Override
    public void onDropViewInstance(ExpoVideoView view) {
        view.release();
    }
}
