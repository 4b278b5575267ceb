package com.obdetro.react.modules.roughlocation.bean;

/**
 * Reasons a beacon scan fails, sent to JS by ordinal as the "type" of a "beaconScanFail" event.
 */
public enum BeaconError {
    RNXBeaconErrorTypeUnknown,
    RNXBeaconErrorTypeBluetoothOff,
    RNXBeaconErrorTypeScanFailed
}
