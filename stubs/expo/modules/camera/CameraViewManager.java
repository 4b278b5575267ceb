// Stand-in for expo-camera's view ExponentCamera (see CameraPackage): ExpoCameraView, facing the `type` prop.
package expo.modules.camera;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.unimodules.core.ModuleRegistry;
import org.unimodules.core.ViewManager;
import org.unimodules.core.interfaces.ExpoProp;
import org.unimodules.core.interfaces.services.EventEmitter;

public class CameraViewManager extends ViewManager<ExpoCameraView> {

    private ModuleRegistry mModuleRegistry;

    @Override
    public String getName() {
        return "ExponentCamera";
    }

    @Override
    public void onCreate(ModuleRegistry moduleRegistry) {
        mModuleRegistry = moduleRegistry;
    }

    @Override
    public ExpoCameraView createViewInstance(Context context) {
        return new ExpoCameraView(context, mModuleRegistry.getModule(EventEmitter.class));
    }

    @Override
    public ViewManagerType getViewManagerType() {
        return ViewManagerType.GROUP;
    }

    @Override
    public List<String> getExportedEventNames() {
        return Arrays.asList("onCameraReady", "onMountError");
    }

    /**
     * Type is the only prop here. expo-camera's flashMode, zoom and autoFocus are not handled.
     */
    @ExpoProp(name = "type")
    public void setType(ExpoCameraView view, int type) {
        view.setFacing(type);
    }

    @Override
    public void onDropViewInstance(ExpoCameraView view) {
        view.release();
    }
}
