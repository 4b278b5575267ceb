package com.evsafen.base;

/**
 * Meaning of the location SDK's locType result codes.
 */
public class LocTypeHelper {

    /**
     * 61 GPS, 65 cached, 66 offline, 68 offline after a network failure, 161 network: a position.
     */
    public static boolean isSuccess(int locType) {
        return locType == 61 || locType == 65 || locType == 66 || locType == 68 || locType == 161;
    }

    /**
     * Groups a code for reporting: success, device, network, server, key for 501 to 700, and
     * unknown otherwise.
     */
    public static String getCategory(int locType) {
        if (isSuccess(locType)) {
            return "success";
        }
        switch (locType) {
            case 62:
                return "device";
            case 63:
            case 67:
                return "network";
            case 162:
            case 167:
                return "server";
            default:
                // Both ends of the 501 to 700 range count as key failures.
                return locType >= 501 && locType <= 700 ? "key" : "unknown";
        }
    }

    public static String getDescription(int locType) {
        switch (locType) {
            case 61:
                return "GPS location";
            case 62:
                return "no location basis (check permission and location switches)";
            case 63:
                return "network error";
            case 65:
                return "cached location";
            case 66:
                return "offline location";
            case 67:
                return "offline location failed";
            case 68:
                return "offline location after a network failure";
            case 161:
                return "network location";
            case 162:
                return "request could not be decoded";
            case 167:
                return "server failed to locate";
            default:
                // Unlisted codes outside 501 to 700 keep their number in the text, for example
                // "unknown locType 70".
                return locType >= 501 && locType <= 700 ? "key check failed" : "unknown locType " + locType;
        }
    }
}
