/*
 * Generic response envelope that Jackson fills from JSON like the sample below, ignoring unknown
 * keys, with the payload typed T.
 */
package com.evsafen.sdk.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.common.annotation.GeneratedAnnotation;

/**
 * {"ret":true, "status":0, "wtid":"","msg":"","data":{}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@GeneratedAnnotation
public class BaseResModel<T> {
    public boolean ret;
    public String msg;
    public int status;
    public String wtid;
    public T data;
}
