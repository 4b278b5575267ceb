package com.obdetro.react.devsupport;

/**
 * Where a project's JS bundle is loaded from: the dev server, the beta bundle host or the release
 * (offline package) bundle.
 */
public enum InitEnvironment {
    /**
     * The constant names are matched against the upper-cased RNXGlobalConfig.defaultJsLoadMode, so
     * renaming one changes that lookup.
     */
    DEV,
    BETA,
    RELEASE
}
