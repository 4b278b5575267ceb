// Stand-in for expo-image-picker's ImagePickerPackage: the module is not rebuilt, so the package carries no modules.
package expo.modules.imagepicker;

import org.unimodules.core.interfaces.Package;

public class ImagePickerPackage implements Package {
}
