/*
 * Describes a fixed set of static methods as Invoker objects, each with an id and a text name, and
 * runs one by its id. getProvideList fills a map with two keys on first use:
 * OnApplicationCreate.class maps to 25 entries with ids 0 to 24 in list order, and
 * UELogImplSelect.class maps to a single entry with id 25. invoke dispatches on the id through a
 * switch. toString returns the name, which is what callers see as the entry's label.
 */
package com.evsafen.standardwormpex.generated;

import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.sdk.uelog.UELogImplSelect;
import com.evsafen.standardwormpex.annotation.Invoker;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@GeneratedAnnotation
public class ProvideMethod implements Invoker{
    /**
     * Raw map from a marker annotation class to a List of ProvideMethod. It is null until the
     * first getProvideList call.
     */
    private static Map map;
    /**
     * Text label returned by toString. invoke never reads it, so which method runs depends on id
     * alone.
     */
    private String name;
    /**
     * Selects the switch case in invoke. Every id created in getProvideList, 0 through 25, has a
     * case.
     */
    private int id;
    /**
     * Private, so the only instances are the 26 created in getProvideList.
     */
    private ProvideMethod(int id, String name) {
        this.id=id;
        this.name=name;
    }

    public static List getProvideList(Class markAnnotationClass) {
        // Built once. Later calls reuse the same map and lists, so every caller shares the same
        // ProvideMethod objects.
        if (map == null) {
            map = new HashMap(2);
            List list;
            // A capacity of 25 matches the 25 entries added below.
            list = new ArrayList(25);
            // List position equals id in this list; for example, the entry at index 3 has id 3.
            list.add(new ProvideMethod(0,"com.evsafen.GlobalEnvInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(1,"com.evsafen.sdk.errors.UncaughtExceptionHandlerInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(2,"com.evsafen.sdk.SdkInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(3,"com.evsafen.sdk.utils.ApplicationUtil.init(android.app.Application)"));
            list.add(new ProvideMethod(4,"com.evsafen.sdk.utils.DeviceIdInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(5,"com.evsafen.sdk.uelog.GidInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(6,"com.evsafen.sdk.config.ConfigCenterInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(7,"com.evsafen.sdk.update.OriginUpdateInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(8,"com.obdetro.fenlatix.FenlaTixInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(9,"com.obdetro.debugbutton.DebugButtonInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(10,"com.evsafen.sdk.uelog.ServerTimeInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(11,"com.obdetro.react.init.RnxInitHelper.onCreate(android.app.Application)"));
            list.add(new ProvideMethod(12,"com.evsafen.rnx.gray.GrayIniter.init(android.app.Application)"));
            list.add(new ProvideMethod(13,"com.blibee.pushcenter.MessageCenter.init(android.app.Application)"));
            list.add(new ProvideMethod(14,"com.obdetro.react.init.RnxAdrInitHelper.onCreate(android.app.Application)"));
            list.add(new ProvideMethod(15,"com.evsafen.sdk.push.mipush.MiPushIniter.init(android.app.Application)"));
            list.add(new ProvideMethod(16,"com.evsafen.sdk.LocationInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(17,"com.obdetro.react.modules.alipay.AlipayInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(18,"com.obdetro.react.bdmap.BDMapInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(19,"com.obdetro.react.modules.qrcode.ScannerInitHelper.onCreate(android.app.Application)"));
            list.add(new ProvideMethod(20,"com.obdetro.react.modules.push.PushInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(21,"com.evsafen.rnx.mipushmodule.PushInitHelper.init(android.app.Application)"));
            list.add(new ProvideMethod(22,"com.obdetro.react.modules.updater.NewUpdaterIniter.init(android.app.Application)"));
            list.add(new ProvideMethod(23,"com.obdetro.react.modules.wxcommon.WeChatConfig.init(android.app.Application)"));
            list.add(new ProvideMethod(24,"com.evsafen.sdk.push.hwpush.HWPushInitHelper.init(android.app.Application)"));
            // The order of this list is the order in which a caller walking it front to back runs
            // the entries.
            map.put(OnApplicationCreate.class, list);

            list = new ArrayList(1);
            // The only entry under this key. Its id 25 lies outside the 0 to 24 range used above.
            list.add(new ProvideMethod(25,"com.zalneto.fdc.MainApplication.getUelogImpl()"));
            map.put(UELogImplSelect.class, list);
        }
        // Any other annotation, such as OnApplicationCreateAsync.class, gets null rather than an
        // empty list.
        return (List) map.get(markAnnotationClass);
    }

    /**
     * Methods with an Application parameter read args[0], so args must be non-null with at least
     * one element. The StandardEvsafenApplication caller passes the application as the single
     * argument.
     */
    @Override
    public Object invoke(Object[] args) {
        // The order of the cases has no effect; the case is chosen by the id value.
        switch (id) {
        	case 25:
        	    // The one case that ignores args and returns a value, namely whatever
        	    // selectLogImpl returns.
        	    return com.zalneto.fdc.MainApplication.selectLogImpl();
        	case 9:
        	    // Every case from here on casts args[0] to Application, so an argument of another
        	    // type throws ClassCastException before the target method is entered. After the
        	    // call these cases break and return null.
        	    com.obdetro.debugbutton.DebugButtonInitializer.initialize((android.app.Application)args[0]);
        	    break;
        	case 1:
        	    com.evsafen.sdk.errors.BuglyInitHelper.init((android.app.Application)args[0]);
        	    break;
        	case 17:
        	    com.obdetro.react.modules.alipay.AlipaySchemeInit.registerScheme((android.app.Application)args[0]);
        	    break;
        	case 3:
        	    com.evsafen.sdk.utils.ApplicationUtil.init((android.app.Application)args[0]);
        	    break;
        	case 20:
        	    com.obdetro.react.modules.push.PushInitializer.registerPushHandler((android.app.Application)args[0]);
        	    break;
        	case 18:
        	    com.obdetro.react.init2.LocationSdkInit.initLocationBeacon((android.app.Application)args[0]);
        	    break;
        	case 22:
        	    com.obdetro.react.modules.updater.OfflinePackageDialog.registerScheme((android.app.Application)args[0]);
        	    break;
        	case 8:
        	    com.obdetro.fenlatix.core.FenlaTixInitHelper.init((android.app.Application)args[0]);
        	    break;
        	case 6:
        	    com.evsafen.config.ConfigCenterInitHelper.init((android.app.Application)args[0]);
        	    break;
        	case 14:
        	    com.obdetro.react.init.RNXAppInitializer.init((android.app.Application)args[0]);
        	    break;
        	case 4:
        	    com.evsafen.sdk.utils.NetworkInitHelper.init((android.app.Application)args[0]);
        	    break;
        	case 5:
        	    com.evsafen.sdk.uelog.GidInitHelper.init((android.app.Application)args[0]);
        	    break;
        	case 24:
        	    com.evsafen.sdk.push.hwpush.HWPushInitHelper.init((android.app.Application)args[0]);
        	    break;
        	case 11:
        	    com.obdetro.react.init.RNXGlobalConfig.init((android.app.Application)args[0]);
        	    break;
        	case 19:
        	    com.obdetro.react.modules.qrcode.ScannerInitHelper.onCreate((android.app.Application)args[0]);
        	    break;
        	case 15:
        	    com.evsafen.sdk.push.mipush.MiPushIniter.init((android.app.Application)args[0]);
        	    break;
        	case 21:
        	    com.evsafen.rnx.mipushmodule.MiPushInitializer.init((android.app.Application)args[0]);
        	    break;
        	case 13:
        	    app.push.MessageCenter.init((android.app.Application)args[0]);
        	    break;
        	case 12:
        	    com.evsafen.backendgray.BackendGrayInitializer.init((android.app.Application)args[0]);
        	    break;
        	case 0:
        	    com.evsafen.AppConfig.init((android.app.Application)args[0]);
        	    break;
        	case 23:
        	    com.obdetro.react.modules.wxcommon.WXConfig.init((android.app.Application)args[0]);
        	    break;
        	case 7:
        	    com.evsafen.sdk.update.UpdateSettings.init((android.app.Application)args[0]);
        	    break;
        	case 2:
        	    com.evsafen.base.BuildFlags.init((android.app.Application)args[0]);
        	    break;
        	case 16:
        	    com.evsafen.base.LocationInitHelper.init((android.app.Application)args[0]);
        	    break;
        	case 10:
        	    com.evsafen.sdk.uelog.ServerTimeInitHelper.initServerTime((android.app.Application)args[0]);
        	    break;
        }
            // Reached by every case except 25, and by any id without a case, so those invocations
            // always yield null.
            return null;
    }

    /**
     * Returns the full method text, for example
     * com.evsafen.sdk.SdkInitHelper.init(android.app.Application). StandardEvsafenApplication
     * records this string and derives its short trace label from it.
     */
    @Override
    public String toString() {
        return name;
    }
}
