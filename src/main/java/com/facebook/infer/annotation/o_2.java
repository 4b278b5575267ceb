package com.facebook.infer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Source-only marker annotation only available at source level (removed at compile time). */
@Retention(RetentionPolicy.SOURCE)
public @interface o_2 {}
