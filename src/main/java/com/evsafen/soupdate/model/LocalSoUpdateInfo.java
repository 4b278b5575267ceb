/*
 * Serializable pair of a version id and a checksum, with a public string key constant declared
 * alongside.
 */
package com.evsafen.soupdate.model;

import com.evsafen.common.annotation.GeneratedAnnotation;

import java.io.Serializable;

@GeneratedAnnotation public class LocalSoUpdateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String LOCAL_SO_UPDATE_INFO_KEY = "LocalSoUpdateInfoKey";

    public int vid;
    public String checksum;
}
