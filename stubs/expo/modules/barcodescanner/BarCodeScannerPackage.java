// Stand-in for expo-barcode-scanner's BarCodeScannerPackage: the module is not rebuilt, so the package carries no modules.
package expo.modules.barcodescanner;

import org.unimodules.core.interfaces.Package;

public class BarCodeScannerPackage implements Package {
}
