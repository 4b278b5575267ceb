// Stand-in for the Belritra (renamed Scandit) SDK's SymbologySettings: its checksum constants.
package com.belritra.recognition;

public class SymbologySettings {
    public static final int CHECKSUM_NONE = 0;
    public static final int CHECKSUM_MOD_10 = 1;
    public static final int CHECKSUM_MOD_11 = 2;
    public static final int CHECKSUM_MOD_47 = 4;
    public static final int CHECKSUM_MOD_43 = 8;
    public static final int CHECKSUM_MOD_103 = 16;
    public static final int CHECKSUM_MOD_1010 = 32;
    public static final int CHECKSUM_MOD_1110 = 64;
}
