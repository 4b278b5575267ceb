/*
 * Plain holder for one cell tower's ID, location area code, and country and network codes.
 */
package com.evsafen.sdk.bean;

import com.evsafen.common.annotation.GeneratedAnnotation;

@GeneratedAnnotation
public class CellInfo {

    /**
     * 基站ID
     */
    public int cid;
    /**
     * 基站位置区码
     */
    public int lac;
    /**
     * 基站所属移动网络国家代码
     */
    public String mcc;
    /**
     * 基站所属移动网络运营商号码
     */
    public String mnc;
}
