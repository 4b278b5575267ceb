// Stand-in for the Belritra (renamed Scandit) SDK's Barcode: one recognized code (data, symbology,
// location in the camera frame). Symbologies are bit values so a set of them is an int mask.
package com.belritra.recognition;

public class Barcode {
    public static final int SYMBOLOGY_UNKNOWN = 0;
    public static final int SYMBOLOGY_EAN13 = 1;
    public static final int SYMBOLOGY_EAN8 = 1 << 1;
    public static final int SYMBOLOGY_UPCA = 1 << 2;
    public static final int SYMBOLOGY_UPCE = 1 << 3;
    public static final int SYMBOLOGY_CODE128 = 1 << 4;
    public static final int SYMBOLOGY_CODE39 = 1 << 5;
    public static final int SYMBOLOGY_CODE93 = 1 << 6;
    public static final int SYMBOLOGY_INTERLEAVED_2_OF_5 = 1 << 7;
    public static final int SYMBOLOGY_QR = 1 << 8;
    public static final int SYMBOLOGY_DATA_MATRIX = 1 << 9;
    public static final int SYMBOLOGY_PDF417 = 1 << 10;
    public static final int SYMBOLOGY_MSI_PLESSEY = 1 << 11;
    public static final int SYMBOLOGY_GS1_DATABAR = 1 << 12;
    public static final int SYMBOLOGY_GS1_DATABAR_EXPANDED = 1 << 13;
    public static final int SYMBOLOGY_CODABAR = 1 << 14;
    public static final int SYMBOLOGY_AZTEC = 1 << 15;
    public static final int SYMBOLOGY_TWO_DIGIT_ADD_ON = 1 << 16;
    public static final int SYMBOLOGY_FIVE_DIGIT_ADD_ON = 1 << 17;
    public static final int SYMBOLOGY_MAXICODE = 1 << 18;
    public static final int SYMBOLOGY_CODE11 = 1 << 19;
    public static final int SYMBOLOGY_GS1_DATABAR_LIMITED = 1 << 20;
    public static final int SYMBOLOGY_CODE25 = 1 << 21;
    public static final int SYMBOLOGY_MICRO_PDF417 = 1 << 22;
    public static final int SYMBOLOGY_RM4SCC = 1 << 23;
    public static final int SYMBOLOGY_KIX = 1 << 24;
    private static final String[] NAMES = {"ean13", "ean8", "upca", "upce", "code128", "code39", "code93", "itf",
            "qr", "data-matrix", "pdf417", "msi-plessey", "databar", "databar-exp", "codabar", "aztec",
            "two-digit-add-on", "five-digit-add-on", "maxicode", "code11", "databar-limited", "code25",
            "micropdf417", "rm4scc", "kix"};

    private final int symbology;
    private final String data;
    private final Quadrilateral location;

    Barcode(int symbology, String data, Quadrilateral location) {
        this.symbology = symbology;
        this.data = data;
        this.location = location;
    }

    public int getSymbology() {
        return symbology;
    }

    public String getSymbologyName() {
        int bit = Integer.numberOfTrailingZeros(symbology);
        return symbology != 0 && bit < NAMES.length ? NAMES[bit] : "unknown";
    }

    public String getData() {
        return data;
    }

    public Quadrilateral getLocation() {
        return location;
    }
}
