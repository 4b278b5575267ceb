/*
 * Empty marker annotation, linked through ProvideInherit to app.bridge.BaseReactPackage.
 */
package com.obdetro.react.init;

import com.evsafen.standardwormpex.annotation.ProvideInherit;

@ProvideInherit(inheritClass = app.bridge.BaseReactPackage.class)
public @interface ReactInitMarker {
}
