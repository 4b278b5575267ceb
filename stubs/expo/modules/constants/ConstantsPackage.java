// Stand-in for expo-constants's ConstantsPackage: the module is not rebuilt, so the package carries no modules.
package expo.modules.constants;

import org.unimodules.core.interfaces.Package;

public class ConstantsPackage implements Package {
}
