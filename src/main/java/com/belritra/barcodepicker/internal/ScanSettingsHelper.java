/*
 * Converts checksum and symbology identifiers between a legacy numbering and the constants of the
 * recognition classes. Legacy checksum codes run from 1 to 7, and oldToNewChecksum and
 * newToOldChecksum map them to and from the SymbologySettings checksum constants.
 * oldToNewSymbology maps each BelritraSDK.Symbology enum value to the matching Barcode symbology
 * integer. Inputs that are not listed fall back to a "none" or "unknown" constant rather than
 * throwing, except that a null enum makes the switch throw.
 */
package com.belritra.barcodepicker.internal;

import com.mirasense.scanditsdk.interfaces.BelritraSDK;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.SymbologySettings;

public class ScanSettingsHelper {
    /**
     * Legacy codes map one to one. For example, 5 gives CHECKSUM_MOD_103, and 0, 8 or any negative
     * code gives CHECKSUM_NONE.
     */
    public static int oldToNewChecksum(int oldChecksumType) {
        switch (oldChecksumType) {
            case 1:
                return SymbologySettings.CHECKSUM_MOD_10;
            case 2:
                return SymbologySettings.CHECKSUM_MOD_11;
            case 3:
                return SymbologySettings.CHECKSUM_MOD_1010;
            case 4:
                return SymbologySettings.CHECKSUM_MOD_1110;
            case 5:
                return SymbologySettings.CHECKSUM_MOD_103;
            case 6:
                return SymbologySettings.CHECKSUM_MOD_47;
            case 7:
                return SymbologySettings.CHECKSUM_MOD_43;
            // Any code outside 1 to 7 means no checksum.
            default:
                return SymbologySettings.CHECKSUM_NONE;
        }
    }

    /**
     * Inverse of oldToNewChecksum: MOD_1010 maps to 3 and MOD_1110 maps to 4.
     */
    public static int newToOldChecksum(int newChecksumType) {
        // Alas, some red tape with old enum values:
        int ret = SymbologySettings.CHECKSUM_NONE;

        // Branches are tested in order and the first equal constant wins. An input matching none
        // of the seven constants returns the CHECKSUM_NONE constant itself, not a legacy code.
        if (newChecksumType == SymbologySettings.CHECKSUM_MOD_10) {
            ret = 1;
        } else if (newChecksumType == SymbologySettings.CHECKSUM_MOD_11) {
            ret = 2;
        } else if (newChecksumType == SymbologySettings.CHECKSUM_MOD_1010) {
            ret = 3;
        } else if (newChecksumType == SymbologySettings.CHECKSUM_MOD_1110) {
            ret = 4;
        } else if (newChecksumType == SymbologySettings.CHECKSUM_MOD_103) {
            ret = 5;
        } else if (newChecksumType == SymbologySettings.CHECKSUM_MOD_47) {
            ret = 6;
        } else if (newChecksumType == SymbologySettings.CHECKSUM_MOD_43) {
            ret = 7;
        }

        return ret;
    }

    /**
     * Most names carry over directly, but a few are renamed: UPC12 becomes UPCA, ITF becomes
     * INTERLEAVED_2_OF_5 and DATAMATRIX becomes DATA_MATRIX.
     */
    public static int oldToNewSymbology(BelritraSDK.Symbology symb) {
        // Switching on a null enum throws NullPointerException, so callers must pass a value.
        switch (symb) {
            case CODE39:
                return Barcode.SYMBOLOGY_CODE39;
            case UPC12:
                return Barcode.SYMBOLOGY_UPCA;
            case UPCE:
                return Barcode.SYMBOLOGY_UPCE;
            case PDF417:
                return Barcode.SYMBOLOGY_PDF417;
            case MICRO_PDF417:
                return Barcode.SYMBOLOGY_MICRO_PDF417;
            case ITF:
                return Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5;
            case CODE11:
                return Barcode.SYMBOLOGY_CODE11;
            case CODE128:
                return Barcode.SYMBOLOGY_CODE128;
            case CODE25:
                return Barcode.SYMBOLOGY_CODE25;
            case CODE93:
                return Barcode.SYMBOLOGY_CODE93;
            case MSI_PLESSEY:
                return Barcode.SYMBOLOGY_MSI_PLESSEY;
            case GS1_DATABAR:
                return Barcode.SYMBOLOGY_GS1_DATABAR;
            case GS1_DATABAR_LIMITED:
                return Barcode.SYMBOLOGY_GS1_DATABAR_LIMITED;
            case GS1_DATABAR_EXPANDED:
                return Barcode.SYMBOLOGY_GS1_DATABAR_EXPANDED;
            case CODABAR:
                return Barcode.SYMBOLOGY_CODABAR;
            case QR:
                return Barcode.SYMBOLOGY_QR;
            case EAN13:
                return Barcode.SYMBOLOGY_EAN13;
            case EAN8:
                return Barcode.SYMBOLOGY_EAN8;
            case DATAMATRIX:
                return Barcode.SYMBOLOGY_DATA_MATRIX;
            case AZTEC:
                return Barcode.SYMBOLOGY_AZTEC;
            case KIX:
                return Barcode.SYMBOLOGY_KIX;
            case RM4SCC:
                return Barcode.SYMBOLOGY_RM4SCC;
            case MAXICODE:
                return Barcode.SYMBOLOGY_MAXICODE;
            case TWO_DIGIT_ADD_ON:
                return Barcode.SYMBOLOGY_TWO_DIGIT_ADD_ON;
            case FIVE_DIGIT_ADD_ON:
                return Barcode.SYMBOLOGY_FIVE_DIGIT_ADD_ON;
            // Enum values not listed above, including any added later, map to SYMBOLOGY_UNKNOWN.
            default:
                return Barcode.SYMBOLOGY_UNKNOWN;
        }
    }
}
