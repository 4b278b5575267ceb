/*
 * Response model with msg, ret and status plus a nested SoInfo payload; both classes are
 * Serializable and ignore unknown JSON properties, so extra fields do not fail Jackson
 * deserialization.
 */
package com.evsafen.soupdate.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.common.annotation.GeneratedAnnotation;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@GeneratedAnnotation public class SoUpdateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public String msg;
    public boolean ret;
    public int status;
    /**
     * Stays null when the JSON has no data property, so callers must check it before use.
     */
    public SoInfo data;

    /**
     * so 信息
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @GeneratedAnnotation public static class SoInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String checksum;
        public String pid;
        public String updateMessage;
        public boolean updateByNative;
        public boolean deprecated;
        public boolean forceUpdate;
        public int vid;
        public String version;
        public boolean gray;
        public long serverTime;
        public String updateUrl;
    }
}
