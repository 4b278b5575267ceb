/*
 * Holds an app update response mapped by Jackson: update message, download and patch URLs with
 * their checksums, force and native-update flags, server time, a list of apps and component
 * dependencies. Unknown JSON properties are ignored here and in both nested types, so extra server
 * fields do not break parsing.
 */
package com.evsafen.sdk.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.common.annotation.GeneratedAnnotation;

import java.util.List;

@GeneratedAnnotation
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewAppInfo {
    public static final String TAG = "NewAppInfo";

    /** 版本更新消息*/
    public String updateMessage;
    /** APP列表*/
    public List<AppEntry> apps;
    /** 是否强制更新*/
    public boolean forceUpdate;
    /** 是否以apk方式更新*/
    public boolean updateByNative;
    /** apk更新下载包地址*/
    public String updateUrl;
    /** 补丁包更新下载地址*/
    public String patchUrl;
    /** 软件版本*/
    public String version;
    /** md5*/
    public String checksum;
    /** patch md5*/
    public String patchChecksum;
    public String taskId;
    /** server时间*/
    public long serverTime;
    /** 组件依赖*/
    public List<Dependency> dependency;
    public String vid;

    /**
     * Concatenates one segment per app with no separator and returns an empty string when apps is
     * null; each segment shows the top-level version, not the entry's appVersionCode.
     */
    public String appsToString() {
        StringBuilder sb = new StringBuilder();
        if (null != apps) {
            for (AppEntry appEntry : apps) {
                sb.append("appName:").append(appEntry.appName).append(" appVersionCode:").append(version)
                    .append(" downloadUrl:").append(appEntry.downloadUrl).append(" md5:").append(appEntry.md5);
            }
        }
        return sb.toString();
    }

    /**
     * One app in the apps list; each field stays null when the JSON lacks it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppEntry {
        /** APP名*/
        public String appName;
        /** 新版本*/
        public String appVersionCode;
        /** 下载地址*/
        public String downloadUrl;
        /** APP简介*/
        public String extraInfo;
        /** md5*/
        public String md5;
    }

    /**
     * One component dependency: a name and an array of version strings, both null when absent from
     * the JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Dependency {
        public String name;

        public String[] versions;
    }
}
