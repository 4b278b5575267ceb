package com.obdetro.fenlatix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.update.NewAppInfo;

import java.util.List;

/**
 * Response of the package update request; status 0 means success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfo {
    /**
     * Check status before reading data. Unknown fields at both levels are ignored.
     */
    public int status;
    public String msg;
    public Data data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public NewAppInfo appUpdateInfo;
        /**
         * Stays null when the response carries no packages.
         */
        public List<Package> packageUpdateInfo;
    }
}
