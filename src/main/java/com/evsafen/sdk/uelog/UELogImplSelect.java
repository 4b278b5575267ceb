/*
 * Runtime-retained method annotation; ProvideMethodSignature declares the Impl enum, whose three
 * constants name the UELog implementations, as the return type.
 */
package com.evsafen.sdk.uelog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.evsafen.standardwormpex.annotation.ProvideMethodSignature;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@ProvideMethodSignature(returnType = UELogImplSelect.Impl.class)
public @interface UELogImplSelect {
    enum Impl {
        BLog,
        Old,
        ShopOld
    }
}
