// Stand-in for expo-av's AVPackage: the module is not rebuilt, so the package carries no modules.
package expo.modules.av;

import org.unimodules.core.interfaces.Package;

public class AVPackage implements Package {
}
