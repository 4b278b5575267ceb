// Stand-in for unimodules' ReactModuleRegistryProvider: the expo packages for the adapter (which adds none of their modules).
package org.unimodules.adapters.react;

import org.unimodules.core.interfaces.Package;

import java.util.List;

public class ReactModuleRegistryProvider {
    public ReactModuleRegistryProvider(List<Package> packages, List<?> singletonModules) {
    }
}
