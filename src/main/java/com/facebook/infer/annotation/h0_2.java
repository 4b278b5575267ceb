package com.facebook.infer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A marker annotation for constructors, methods, packages and types */
@Retention(RetentionPolicy.CLASS)
@Target({
  // The PACKAGE target lets it be placed on a package declaration in package-info.java.
  ElementType.CONSTRUCTOR,
  ElementType.METHOD,
  ElementType.PACKAGE,
  ElementType.TYPE,
})
public @interface h0_2 {}
