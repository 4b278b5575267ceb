/*
 * Annotation for methods and fields with an optional name and default value; CLASS retention keeps
 * it in class files but not readable through runtime reflection.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface AcceptProp {

    /**
     * 作为defaultValue的默认值，
     * 来表明：AcceptProp未指定default value
     */
    String DEFAULT_VALUE_MARKER = "#*AcceptPropNothingDefaultValue#*";

    String name() default "";

    // Defaults to DEFAULT_VALUE_MARKER so an unset default can be told apart from any explicit
    // value.
    String defaultValue() default DEFAULT_VALUE_MARKER;

}
