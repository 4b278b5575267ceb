/*
 * Holds an app's gray switch and its headers, bound from JSON with unknown fields ignored.
 */
package com.evsafen.rnx.gray.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.common.annotation.GeneratedAnnotation;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@GeneratedAnnotation
public class AppBackendGrayInfo {

    public String appId;
    public boolean graySwitchOn;
    public List<BackendHeader> headerList;

}
