/*
 * Gives the React bridge the SQLite module: each call builds a new SQLiteModule for the given
 * context and wraps it in the base package's module list.
 */
package com.obdetro.react.modules.sqlite;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.init.ReactInitMarker;

import java.util.List;

import app.bridge.BaseReactPackage;

@ReactInitMarker
public class SQLitePackage extends BaseReactPackage {

    @Override
    public List<NativeModule> getExtraNativeModules(ReactApplicationContext reactContext) {
        SQLiteModule sqliteModule = new SQLiteModule(reactContext);
        return this.toNativeModuleList(sqliteModule);
    }
}
