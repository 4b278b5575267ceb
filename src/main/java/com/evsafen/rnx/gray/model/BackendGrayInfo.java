/*
 * Wraps a JSON response: a status, a message, and a data part holding package-level and app-level
 * gray information. Undeclared fields are ignored when parsing.
 */
package com.evsafen.rnx.gray.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.common.annotation.GeneratedAnnotation;

@JsonIgnoreProperties(ignoreUnknown = true)
@GeneratedAnnotation
public class BackendGrayInfo {

    public Data data;
    public String msg;
    public int status;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public PkgBackendGrayInfo pkgGrayInfo;
        public AppBackendGrayInfo appGrayInfo;
    }

}
