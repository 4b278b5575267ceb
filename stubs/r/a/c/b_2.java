// Stand-in for an expo/unimodules package that the code names only by its renamed name r.a.c.b_2
// (its real name cannot be matched): the module is not rebuilt, so the package carries no modules.
package r.a.c;

import org.unimodules.core.interfaces.Package;

public class b_2 implements Package {
}
