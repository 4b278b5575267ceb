/*
 * Key names shared by preferences and GlobalEnv privacy entries.
 */
package com.evsafen;

public class PrivacyKeys {
    public final static String privacyEnableKey = "PRIVACY_IS_ENABLE";
    public final static String privacyAgreedKey = "PRIVACY_USER_AGREED";
}
