// Stand-in for the package list React Native's CLI autolinking generates (0.63 fork): no autolinked libraries here, so only RN's MainReactPackage (first, as generated).
package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Collections;

public class PackageList {

    private final Application application;

    public PackageList(Application application) {
        this.application = application;
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Collections.<ReactPackage>singletonList(new MainReactPackage()));
    }
}
