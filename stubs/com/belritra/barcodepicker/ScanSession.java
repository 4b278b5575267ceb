// Stand-in for the Belritra (renamed Scandit) SDK's ScanSession: the codes of a scan; pausing or
// stopping from didScan takes effect when it returns.
package com.belritra.barcodepicker;

import com.belritra.recognition.Barcode;

import java.util.List;

public interface ScanSession {
    List<Barcode> getNewlyRecognizedCodes();

    List<Barcode> getAllRecognizedCodes();

    void pauseScanning();

    void stopScanning();
}
