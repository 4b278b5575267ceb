package com.evsafen.standardwormpex.application;

import com.evsafen.standardwormpex.annotation.ProvideMethodSignature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记注解，Application.onCreate时会按顺序执行
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@ProvideMethodSignature(
        paramTypeNames = "android.app.Application"
)
public @interface OnApplicationCreate {

}
