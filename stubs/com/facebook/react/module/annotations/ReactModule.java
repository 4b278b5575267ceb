// Stand-in for React Native's ReactModule annotation (0.63 fork): names a native module / view manager class.
package com.facebook.react.module.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReactModule {
    /**
     * Only name; RN's annotation has more options.
     */
    String name();
}
