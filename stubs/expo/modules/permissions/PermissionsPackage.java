// Stand-in for expo-permissions's PermissionsPackage: the module is not rebuilt, so the package carries no modules.
package expo.modules.permissions;

import org.unimodules.core.interfaces.Package;

public class PermissionsPackage implements Package {
}
