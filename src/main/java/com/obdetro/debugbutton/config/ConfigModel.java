package com.obdetro.debugbutton.config;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One project's debug configuration as built by ConfigParser: for every build type (dev, beta,
 * prod and user-made ones) the value of each named setting.
 */
public class ConfigModel {
    /**
     * Fields are public and mutable. mBuildInType has no initializer and stays null until
     * assigned, so check it before use.
     */
    public final String mProjectID;
    /** build type name -> (value name -> value) */
    public Map<String, Map<String, String>> mBuildTypeNameAndValues = new HashMap<>();
    /** Build types from the config file; the others are user-made and saved separately. */
    public Set<String> mBuildInType;
    /** Value names in file order. */
    public Set<String> mValueNames = new LinkedHashSet<>();
    /** Extra suggested values per value name. */
    public Map<String, List<String>> mValueNameAndExtraValue = new HashMap<>();

    public ConfigModel(String projectId) {
        this.mProjectID = projectId;
    }
}
