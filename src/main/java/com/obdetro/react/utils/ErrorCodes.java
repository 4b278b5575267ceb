/*
 * Defines two integer error code constants, 30001 and 30002.
 */
package com.obdetro.react.utils;

public class ErrorCodes {
    public final static int ERROR_CODE_ONE = 30001;
    public final static int ERROR_CODE_TWO = 30002;
}
