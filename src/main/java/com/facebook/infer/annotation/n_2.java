package com.facebook.infer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A marker annotation which can only be used on Classes, Interfaces, and Annotations.
 * <li>Class declarations, including enum declarations
 * <li>Interface declarations, including annotation type declarations
 * <li>Annotation type declarations
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface n_2 {}
