/*
 * Serializable request parameters for an update query: pid is always SO_PID and vid comes from the
 * caller.
 */
package com.evsafen.soupdate.model;

import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.Serializable;

/**
 * 请求更新信息的必要参数
 */
@GeneratedAnnotation public class SoUpdateParam implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int SO_VID = 8010001;
    public static final String SO_PID = "20001";

    public String pid;

    /**
     * 版本id
     */
    public int vid;

    public String gid;

    public SoUpdateParam(int vid) {
        this.pid = SO_PID;
        this.vid = vid;
        // gid is fetched from the GidHelper instance for the current application on every
        // construction.
        this.gid = GidHelper.getInstance(ApplicationUtil.getApplication()).getGid();
    }

}
