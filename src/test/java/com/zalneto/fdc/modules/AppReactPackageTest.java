package com.zalneto.fdc.modules;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DefaultLogPrinter;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.ShopLogPrinter;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.tool.RNVersion;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J77: on an RN63 project AppReactPackage registers the modules of the autolinked packages after the
 * first (React Native's own, which the host registers) and of the unimodules adapter, then the app's
 * three; its view managers are those packages' only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppReactPackageTest {

    @After
    public void restore() {
        LogManager.setPrinter(new DefaultLogPrinter());
    }

    @Test
    public void rn63ProjectGetsTheAppModulesAndNoneOfTheFirstAutolinkedPackage() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationUtil.init(app);
        // the version line goes to the log printer; the default one needs the started uelog
        LogManager.setPrinter(new ShopLogPrinter());
        RNVersion.getVersionHolder().setVersion("p63", RNVersion.Version.RN63);
        ReactApplicationContext context = new ReactApplicationContext(app, "p63");
        AppReactPackage pkg = new AppReactPackage();

        List<String> modules = new ArrayList<>();
        for (NativeModule module : pkg.createNativeModules(context)) modules.add(module.getName());
        assertEquals(Arrays.asList("NotificationModule", "RNXSplashConfigManager", "NetworkTestModule"), modules);
        List<String> managers = new ArrayList<>();
        for (ViewManager manager : pkg.createViewManagers(context)) managers.add(manager.getName());
        assertEquals(new ArrayList<String>(), managers);
    }
}
