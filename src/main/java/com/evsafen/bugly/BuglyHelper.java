/*
 * Non-instantiable holder with nothing but its private constructor.
 */
package com.evsafen.bugly;

public final class BuglyHelper {
    private BuglyHelper(){}
}
