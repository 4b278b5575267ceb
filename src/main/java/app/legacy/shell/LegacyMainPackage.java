package app.legacy.shell;

import androidx.annotation.NonNull;

import app.bridge.BaseReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.rn30.react.uimanager.ViewManager;
import com.facebook.rn30.react.views.textinput.ReactTextInputManager;
import com.facebook.rn30.react.views.view.ReactViewManager;

import java.util.List;

/**
 * The built-in package of RN30 projects (in place of MainReactPackage): the RN30 core views.
 */
public class LegacyMainPackage extends BaseReactPackage {

    @Override
    public List<ViewManager> getPreloadViewManagers(@NonNull ReactApplicationContext reactContext) {
        // Only the RN30 view and text-input managers are provided. Any other core view has to be
        // added here.
        return toLegacyViewManagerList(new ReactViewManager(), new ReactTextInputManager());
    }
}
