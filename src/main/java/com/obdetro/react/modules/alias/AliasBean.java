/*
 * Carries the fields of the alias bind and unbind request bodies that DeviceBaseInfo serialises to
 * JSON. It also nests a response shape for the server's reply. The no-argument constructor and
 * setters allow mapper-style construction; the four-argument constructor is what the requests use.
 */
package com.obdetro.react.modules.alias;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.common.annotation.GeneratedAnnotation;

@GeneratedAnnotation
public class AliasBean {
    String pid;
    String gid;
    String alias;
    /**
     * 时间戳
     */
    long requestTime;

    public AliasBean() {
    }

    public String getAlias() {
        return alias;
    }

    public String getGid() {
        return gid;
    }

    public String getPid() {
        return pid;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public AliasBean(String pid, String gid, String alias, long requestTime) {
        this.pid = pid;
        this.gid = gid;
        this.alias = alias;
        this.requestTime = requestTime;
    }

    /**
     * Unknown response fields are skipped instead of failing deserialisation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @GeneratedAnnotation
    public static class ResponseResult {
        public String data;
        public String msg;
        public boolean ret;
        public int status;
    }
}
