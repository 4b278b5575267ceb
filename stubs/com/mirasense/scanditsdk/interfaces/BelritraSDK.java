// Stand-in for the Belritra (renamed Scandit) SDK's legacy BelritraSDK interface: only its
// Symbology enum, which the tree's ScanSettingsHelper maps onto Barcode symbologies.
package com.mirasense.scanditsdk.interfaces;

public interface BelritraSDK {
    enum Symbology {
        EAN13, EAN8, UPC12, UPCE, CODE128, CODE39, CODE93, ITF, QR, DATAMATRIX, PDF417, MICRO_PDF417,
        MSI_PLESSEY, GS1_DATABAR, GS1_DATABAR_LIMITED, GS1_DATABAR_EXPANDED, CODABAR, AZTEC, CODE11,
        CODE25, KIX, RM4SCC, MAXICODE, TWO_DIGIT_ADD_ON, FIVE_DIGIT_ADD_ON
    }
}
