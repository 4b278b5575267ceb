package com.obdetro.fenlatix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A dependency of a package: the package id (QPIOUtils adds the "_android" suffix) and the lowest
 * version that satisfies it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DepPackage {
    /**
     * Plain id without the suffix; unknown JSON fields are ignored.
     */
    public String projectId;
    public int minVersion;
}
