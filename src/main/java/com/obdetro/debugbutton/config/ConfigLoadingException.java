package com.obdetro.debugbutton.config;

/**
 * Why a debug config file could not be read.
 */
public class ConfigLoadingException extends Exception {

    public enum ConfigLoadingExceptionCause {
        NOT_JSON_OBJECT,
        MISSING_PROJECT_ID,
        MISSING_VALUES,
        VALUE_MISSING_KEY,
        REPEAT_VALUE_NAME
    }

    public ConfigLoadingException(ConfigLoadingExceptionCause cause) {
        this(cause, null);
    }

    public ConfigLoadingException(ConfigLoadingExceptionCause cause, String detail) {
        // The message is the cause name, plus ": detail" when given. The enum is kept only in the
        // message, not as getCause().
        super(detail == null ? cause.name() : cause.name() + ": " + detail);
    }
}
