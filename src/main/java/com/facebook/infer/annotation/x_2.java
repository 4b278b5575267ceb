package com.facebook.infer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that carries an array of strings. It can only be used on constructors and
 * methods.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface x_2 {
  // Because the element is named value, uses may write @x_2({"a", "b"}) or a single string.
  String[] value();
}
