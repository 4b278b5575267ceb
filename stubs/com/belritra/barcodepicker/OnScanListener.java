// Stand-in for the Belritra (renamed Scandit) SDK's OnScanListener: called for each frame in which
// codes were recognized.
package com.belritra.barcodepicker;

public interface OnScanListener {
    void didScan(ScanSession session);
}
