/*
 * Type-level annotation, kept in class files only, that records a field type as a Class value with
 * no default.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface ProvideFieldType {
    Class fieldType();

}
