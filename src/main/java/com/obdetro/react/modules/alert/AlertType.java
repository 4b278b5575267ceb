/*
 * Maps alert type strings from JavaScript to constants; fromName compares case-insensitively and
 * returns DEFAULT when nothing matches, including a null name.
 */
package com.obdetro.react.modules.alert;

public enum AlertType {
    DEFAULT("default"),
    PLAIN_TEXT("plain-text"),
    SECURE_TEXT("secure-text"),
    LOGIN_PASSWORD("login-password");

    private String name;

    AlertType(String name) {
        this.name = name;
    }

    public static AlertType fromName(String name) {
        for (AlertType alertType : values()) {
            if (alertType.getName().equalsIgnoreCase(name)) {
                return alertType;
            }
        }
        return DEFAULT;
    }

    public String getName() {
        return name;
    }

    /**
     * Changes the shared constant, so later fromName lookups match the new string.
     */
    public void setName(String name) {
        this.name = name;
    }
}
