package com.obdetro.fenlatix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "rnx" block of a package header; runtimeVersion "0.63" selects RN63 (FenlaTix.getRnVersion).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rnx {
    /**
     * Compared as a string; stays null when the header has no value.
     */
    public String runtimeVersion;
}
