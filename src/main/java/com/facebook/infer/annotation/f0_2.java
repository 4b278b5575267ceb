package com.facebook.infer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Can be used on constructors, methods and types; checks are enabled unless set otherwise. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.TYPE})
public @interface f0_2 {
  // Leaving the element out keeps checks enabled; only an explicit false turns them off.
  boolean enableChecks() default true;
}
