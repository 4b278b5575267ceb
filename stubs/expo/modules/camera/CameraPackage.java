// Stand-in for expo-camera's CameraPackage: the module is not rebuilt, so the package carries no modules.
package expo.modules.camera;

import org.unimodules.core.interfaces.Package;

public class CameraPackage implements Package {
}
