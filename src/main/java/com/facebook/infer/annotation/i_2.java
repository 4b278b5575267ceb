package com.facebook.infer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A marker annotation for methods, parameters and fields */
@Retention(RetentionPolicy.CLASS)
@Target({
  // Kept in class files for bytecode tools; runtime reflection cannot see it.
  ElementType.METHOD,
  ElementType.PARAMETER,
  ElementType.FIELD
})
public @interface i_2 {}
