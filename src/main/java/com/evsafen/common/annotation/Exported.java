package com.evsafen.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that other modules use as public API.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Exported {
}
