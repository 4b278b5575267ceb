// Stand-in for an expo/unimodules package that the code names only by its renamed name r.a.d.c_2
// (its real name cannot be matched): the module is not rebuilt, so the package carries no modules.
package r.a.d;

import org.unimodules.core.interfaces.Package;

public class c_2 implements Package {
}
