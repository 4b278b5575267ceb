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
 * AppReactPackage drops the first autolinked package (React Native's own, which the host
 * registers) and appends the unimodules adapter; the packages' modules come only on an RN63 project,
 * before the app's three; their view managers (the adapter's, one per Expo view) on every project.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppReactPackageTest {
    /**
     * These are in sorted order, to match sortedNames.
     */
    private static final List<String> EXPO_VIEWS = Arrays.asList("ViewManagerAdapter_ExpoBarCodeScannerView",
            "ViewManagerAdapter_ExpoVideoView", "ViewManagerAdapter_ExponentCamera");

    @After
    public void restore() {
        // context() swaps in ShopLogPrinter, so the default goes back to let later tests log as
        // before.
        LogManager.setPrinter(new DefaultLogPrinter());
    }

    private static ReactApplicationContext context(String project, RNVersion.Version version) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationUtil.init(app);
        // the version line goes to the log printer; the default one needs the started uelog
        LogManager.setPrinter(new ShopLogPrinter());
        // The version is set before the context is made, because the package's modules depend on
        // the version of the context's project.
        RNVersion.getVersionHolder().setVersion(project, version);
        return new ReactApplicationContext(app, project);
    }

    private static List<String> names(List<? extends NativeModule> modules) {
        List<String> names = new ArrayList<>();
        for (NativeModule module : modules) names.add(module.getName());
        return names;
    }

    /** The view managers' names, sorted: the adapter's registry keeps them unordered. */
    private static List<String> sortedNames(List<ViewManager> managers) {
        List<String> names = names(managers);
        // null sorts the names by their natural order.
        names.sort(null);
        return names;
    }

    @Test
    public void rn63ProjectGetsTheAdapterModulesBeforeTheAppsAndNoneOfTheFirstAutolinkedPackage() {
        ReactApplicationContext context = context("p63", RNVersion.Version.RN63);
        AppReactPackage pkg = new AppReactPackage();

        // The first two entries come from the packages, ahead of the app's three in this order.
        assertEquals(Arrays.asList("NativeUnimoduleProxy", null, "NotificationModule", "RNXSplashConfigManager", "NetworkTestModule"),
                names(pkg.createNativeModules(context)));
        // The view managers are the same three that the RN30 project gets below.
        assertEquals(EXPO_VIEWS, sortedNames(pkg.createViewManagers(context)));
    }

    @Test
    public void rn30ProjectGetsOnlyTheAppsModulesAndStillTheExpoViews() {
        ReactApplicationContext context = context("p30", RNVersion.Version.RN30);
        AppReactPackage pkg = new AppReactPackage();

        // An RN30 project gets none of the packages' modules, only the app's three.
        assertEquals(Arrays.asList("NotificationModule", "RNXSplashConfigManager", "NetworkTestModule"), names(pkg.createNativeModules(context)));
        assertEquals(EXPO_VIEWS, sortedNames(pkg.createViewManagers(context)));
    }
}
