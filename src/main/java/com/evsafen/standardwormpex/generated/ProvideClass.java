/*
 * Maps a marker annotation class to a fixed, ordered list of package classes, built on the first
 * call and reused after that. Only ReactInitMarker has an entry, and its list holds 13 Class
 * objects in the order they are added.
 */
package com.evsafen.standardwormpex.generated;

import com.zalneto.fdc.modules.AppReactPackage;
import com.obdetro.react.RNXPackage;
import com.obdetro.react.init.ReactInitMarker;
import com.obdetro.react.init2.MapReactPackage;
import com.obdetro.react.modules.alipay.AlipayPackage;
import com.obdetro.react.modules.push.PushCenterPackage;
import com.obdetro.react.modules.qrcode.BarcodePackage;
import com.obdetro.react.modules.qrcode.ConfigurableScannerPackage;
import com.obdetro.react.modules.sqlite.SQLitePackage;
import com.obdetro.react.modules.updater.UpdaterPackage;
import com.obdetro.react.modules.uppay.UnionPayPackage;
import com.obdetro.react.modules.wxcommon.WXPackage;
import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.rnx.mipushmodule.MiPushPackage;
import com.evsafen.sdk.view.formattext.TextInputFormatPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@GeneratedAnnotation
public class ProvideClass {
    /**
     * Null until the first getProvideList call. After that it holds its single key and is never
     * rebuilt.
     */
    private static HashMap map;

    public static List getProvideList(Class markAnnotationClass) {
        if (map == null) {
            map = new HashMap(1);
            List list;
            // The capacity of 14 is only a sizing hint; 13 classes are added.
            list = new ArrayList(14);
            list.add(AlipayPackage.class);
            list.add(BarcodePackage.class);
            list.add(MapReactPackage.class);
            list.add(ConfigurableScannerPackage.class);
            list.add(PushCenterPackage.class);
            list.add(MiPushPackage.class);
            // SpeecherPackage is left out: the class exists nowhere (README, Left out).
            list.add(SQLitePackage.class);
            list.add(UpdaterPackage.class);
            list.add(TextInputFormatPackage.class);
            list.add(UnionPayPackage.class);
            list.add(WXPackage.class);
            list.add(RNXPackage.class);
            list.add(AppReactPackage.class);
            map.put(ReactInitMarker.class, list);
        }
        // Any other key, including null, yields null. The stored list itself is returned, so a
        // caller that changes it also changes what later calls get.
        return (List) map.get(markAnnotationClass);
    }

}
