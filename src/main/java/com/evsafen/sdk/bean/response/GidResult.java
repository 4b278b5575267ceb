/*
 * Response to a gid request, filled by Jackson from fields directly with unknown keys ignored.
 * ret, data and errmsg come from the top level, and the gid with its timestamps from the nested
 * object.
 */
package com.evsafen.sdk.bean.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evsafen.common.annotation.GeneratedAnnotation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@GeneratedAnnotation
public class GidResult {

    public boolean ret;
    public DeviceIdData data;
    public String errmsg;

    @GeneratedAnnotation
    public static class DeviceIdData {
        @JsonProperty(value = "gid")
        public String gid;
        /**
         * Missing timestamps stay 0 because these fields are primitive longs.
         */
        @JsonProperty(value = "create_time")
        public long createTime;
        @JsonProperty(value = "server_time")
        public long serverTime;
        @JsonProperty(value = "update_time")
        public long updateTime;
    }

}
