package com.evsafen.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code written by a generator rather than by hand.
 */
@Retention(RetentionPolicy.CLASS)
public @interface GeneratedAnnotation {
}
