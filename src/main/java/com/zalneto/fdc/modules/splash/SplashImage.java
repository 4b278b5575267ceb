/*
 * Holds one splash image, a file path with a start and end time as whole numbers, written to JSON
 * by SplashActivityModule and read back to find files to delete.
 */
package com.zalneto.fdc.modules.splash;

import com.evsafen.common.annotation.GeneratedAnnotation;

@GeneratedAnnotation
public class SplashImage {
    private long endTime;

    private String filePath;

    private long startTime;

    public long getEndTime() {
        return endTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
