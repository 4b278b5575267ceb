// Stand-in for expo-file-system's FileSystemPackage: the module is not rebuilt, so the package carries no modules.
package expo.modules.filesystem;

import org.unimodules.core.interfaces.Package;

public class FileSystemPackage implements Package {
}
