package com.obdetro.react.common.exception;

/**
 * Error codes passed to JS as the code of a rejected promise.
 */
public enum ErrorType {
    /**
     * The codes are strings because they travel to JS as a rejected promise's code.
     */
    PARAM_NULL("1001"),
    PARAM_INVALID("1002"),
    EXCEPTION("1003"),
    REMOTE_SERVICE_UNAVAILABLE("1004");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
