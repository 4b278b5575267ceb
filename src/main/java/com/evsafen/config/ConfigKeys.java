/*
 * Holds the string constants used as configuration key names and scanner type values; it has no
 * behavior.
 */
package com.evsafen.config;

/**
 * All members are static final strings, so the class is used without creating instances.
 */
public class ConfigKeys {

    /**
     * Lookups use the value string, which differs from the constant's name.
     */
    public static final String KEY_QP_UPDATE_TIMEOUT = "telneVioTimeout";
    
    /**
     * 本地包配置
     */
    public static final String KEY_LOCAL_PACKAGE = "localPackage";

    /**
     * 扫码view
     */
    public static final String KEY_BARCODE_SCANNER_VIEW = "barcodeScannerView";

    /**
     * 扫码类型类型
     */
    public static final String KEY_BARCODE_SCANNER_TYPE = "barcodeScannerType";

    /**
     * zxing scanner
     * <p>
     * warning: deprecated
     */
    @Deprecated
    public static final String SCANNER_TYPE_ZXING = "zxing";

    /**
     * wscan scanner
     */
    public static final String SCANNER_TYPE_WSCAN = "wscan";

    /**
     * belritra scanner
     */
    public static final String SCANNER_TYPE_BELRITRA = "belritra";

    public static final String KEY_POST_BARCODE_SCANNER_TYPE = "postBarcodeScannerType";

    /**
     * Belritra-SDK 授权失效时间
     */
    public static final String KEY_BELRITRA_DEAD_LINE = "belritraDeadLine";
}
