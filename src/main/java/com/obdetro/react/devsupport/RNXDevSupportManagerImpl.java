package com.obdetro.react.devsupport;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.devsupport.DevSupportManagerImpl;
import com.facebook.react.modules.debug.interfaces.DeveloperSettings;
import com.evsafen.sdk.utils.ApplicationUtil;

/**
 * Dev support whose settings are the project's stored developer options (RNXDevSettingImpl), as
 * the bundle loaders and RNReflectionHelper expect.
 */
public class RNXDevSupportManagerImpl extends DevSupportManagerImpl {
    private final RNXDevSettingImpl devSettings;

    public RNXDevSupportManagerImpl(ReactInstanceManager instanceManager, boolean enabled, String jsMainModulePath) {
        super(instanceManager, enabled, jsMainModulePath);
        // Assigned only after super returns, so getDevSettings yields null while the super
        // constructor runs. The settings are per project id.
        devSettings = RNXDevSettingImpl.get(ApplicationUtil.getContext(), instanceManager.getProjectId());
    }

    @Override
    public DeveloperSettings getDevSettings() {
        return devSettings;
    }
}
