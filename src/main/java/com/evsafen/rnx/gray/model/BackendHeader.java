/*
 * One header name and value pair read from JSON, with unrecognised fields ignored.
 */
package com.evsafen.rnx.gray.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.common.annotation.GeneratedAnnotation;

@JsonIgnoreProperties(ignoreUnknown = true)
@GeneratedAnnotation
public class BackendHeader {
    public String headerName;
    public String headerValue;

}
