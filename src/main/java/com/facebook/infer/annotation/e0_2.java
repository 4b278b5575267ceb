package com.facebook.infer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Attaches a string value to types, fields or methods; "UI" and "ANY" are predefined values. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface e0_2 {
  // Fields of an annotation interface are implicitly public static final, usable directly as
  // value.
  String v0 = "UI";
  String w0 = "ANY";

  String value();
}
