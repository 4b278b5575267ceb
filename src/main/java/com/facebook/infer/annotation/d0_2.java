package com.facebook.infer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A marker annotation which can only be used on fields */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD})
public @interface d0_2 {}
