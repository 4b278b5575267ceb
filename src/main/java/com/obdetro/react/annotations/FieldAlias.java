/*
 * Runtime-retained annotation for fields that carries one required name string, so the alias can
 * be read back by reflection.
 */
package com.obdetro.react.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldAlias {

    String name();
}
