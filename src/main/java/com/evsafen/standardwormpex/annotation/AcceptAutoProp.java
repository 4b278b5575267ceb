package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Like AcceptProp, for a value the build itself provides (e.g. the variant name); the generated
 * AssignAcceptProp assigns it.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface AcceptAutoProp {

    enum AutoProp {
        VARIANT_NAME
    }

    /**
     * Which build-supplied value the field receives; CLASS retention keeps it out of runtime
     * reflection.
     */
    AutoProp name();
}
