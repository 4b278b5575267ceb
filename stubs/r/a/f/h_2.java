// Stand-in for an expo/unimodules package that the code names only by its renamed name r.a.f.h_2
// (its real name cannot be matched): the module is not rebuilt, so the package carries no modules.
package r.a.f;

import org.unimodules.core.interfaces.Package;

public class h_2 implements Package {
}
