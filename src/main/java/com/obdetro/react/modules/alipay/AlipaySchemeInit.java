/*
 * At application creation, routes the app's Alipay return URL to AlipayModule.onPayQuietlyResult.
 * This settles the pending signed-authorization promise with the URL's query parameters. The
 * scheme prefix comes from the ALIPAY_SCHEME property.
 */
package com.obdetro.react.modules.alipay;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.obdetro.react.modules.scheme.SchemeRouter;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class AlipaySchemeInit {
    @AcceptProp(name = "ALIPAY_SCHEME")
    public static String scheme;

    @OnApplicationCreate
    public static void registerScheme(Application app) {
        SchemeRouter.init();
        SchemeRouter.register(scheme + "://signedAuthorizationResult", new SchemeRouter.SchemeCallback() {
            @Override
            public boolean handle(Uri uri, String fromPackage) {
                // Wraps the URI in an Intent because onPayQuietlyResult reads its data from one.
                // Returning true reports the URL as handled.
                AlipayModule.onPayQuietlyResult(new Intent().setData(uri));
                LogManager.logKeyValue("AlipayResult", uri.toString());
                return true;
            }
        });
    }
}
