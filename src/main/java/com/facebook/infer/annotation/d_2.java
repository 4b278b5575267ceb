package com.facebook.infer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A marker annotation which can only be used on methods */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD})
public @interface d_2 {}
