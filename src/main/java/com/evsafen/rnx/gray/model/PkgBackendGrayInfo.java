/*
 * Binds JSON that lists, under gid and pid, each package's name, whether gray is enabled for it,
 * and its headers. The outer type and the nested type both ignore unknown fields.
 */
package com.evsafen.rnx.gray.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.common.annotation.GeneratedAnnotation;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@GeneratedAnnotation
public class PkgBackendGrayInfo {

    public String gid;
    public String pid;
    public List<PackageGrayInfo> packageGrayInfoList;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PackageGrayInfo {
        public String packageName;
        public boolean grayEnabled;
        public List<BackendHeader> headerList;
    }

}
