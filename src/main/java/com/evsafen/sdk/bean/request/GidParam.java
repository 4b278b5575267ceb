/*
 * Request body describing the device, sent to obtain a gid. Jackson serializes the fields
 * directly, ignores getters and setters, and drops null values. Primitive fields are always
 * written, as 0 when unset.
 */
package com.evsafen.sdk.bean.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.evsafen.GlobalEnv;
import com.evsafen.common.annotation.GeneratedAnnotation;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@GeneratedAnnotation
public class GidParam {
    /**
     * Serialized as "Android" unless the field is overwritten before sending.
     */
    @JsonProperty("device_platform")
    public String platform = "Android";
    /**
     * pid and vid are read from GlobalEnv when the object is constructed. Having no JsonProperty,
     * they are written under their field names.
     */
    public String pid = GlobalEnv.getPid();
    public String vid = GlobalEnv.getVid();
    @JsonProperty("gid")
    public String gid;
    @JsonProperty("abi")
    public List<String> abi;
    @JsonProperty("android_id")
    public String androidId;
    @JsonProperty("base_os")
    public String baseOS;
    @JsonProperty("board")
    public String board;
    @JsonProperty("bootloader")
    public String bootloader;
    @JsonProperty("brand")
    public String brand;
    @JsonProperty("build_id")
    public String buildId;
    @JsonProperty("device")
    public String device;
    @JsonProperty("device_id")
    public String deviceId;
    @JsonProperty("device_model")
    public String deviceModel;
    /**
     * 系统版本号
     */
    @JsonProperty("device_version")
    public String deviceVersion;
    /**
     * Primitive int and float fields such as this are never null, so NON_NULL never drops them and
     * an unset value goes out as 0.
     */
    @JsonProperty("core_number")
    public int coreNumber;
    @JsonProperty("display")
    public String display;
    @JsonProperty("display_width")
    public int displayWidth;// 屏幕宽度
    @JsonProperty("display_height")
    public int displayHeight;// 屏幕高度
    @JsonProperty("display_density")
    public float displayDensity;// 屏幕密度
    @JsonProperty("fingerprint")
    public String fingerprint;
    @JsonProperty("hardware")
    public String hardware;
    @JsonProperty("imei")
    public String imei;
    @JsonProperty("kernel_version")
    public String kernelVersion;
    /**
     * Carried as a string rather than a boolean, so whatever text is set is sent unchanged.
     */
    @JsonProperty("is_root")
    public String isRoot;
    @JsonProperty("manufacturer")
    public String manufacturer;
    @JsonProperty("product")
    public String product;
    @JsonProperty("incremental")
    public String incremental;
    @JsonProperty("serial")
    public String serial;
    @JsonProperty("serial_number")
    public String serialNumber;
    @JsonProperty("bluetooth_mac")
    public String bluetoothMac;
    @JsonProperty("wifi_mac")
    public String wifiMac;
    /**
     * A null list is omitted, while an empty list is still written as [].
     */
    @JsonProperty("sensors")
    public List<String> sensors;// 传感器列表
    @JsonProperty("sdk_version")
    public int sdkVersion;
}
