// Stand-in for unimodules' Package (a bundle of expo modules). The expo modules are not rebuilt,
// so a package here carries no modules.
package org.unimodules.core.interfaces;

public interface Package {
}
