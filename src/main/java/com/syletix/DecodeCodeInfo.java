/*
 * Holds one decoded code: its numeric type, decoded text, location points, a source marker, two
 * timing values and a frame save path. Equality and hashing use only codeType and decodeResult, so
 * results for the same code at different positions, sources or times compare equal and collapse to
 * one entry in a HashSet.
 */
package com.syletix;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class DecodeCodeInfo {
    /**
     * Starts empty with room for four points; addPoint appends in call order, which for
     * CodeDetector results is the order the native rows listed them.
     */
    private List<Point> location = new ArrayList<>(4);
    private int codeType;
    /**
     * Defaults to SOURCE_NONE, one of the SOURCE_* values below.
     */
    private int source = 0;
    private String decodeResult = null;
    private long belritraTime;
    private long wscanTime;
    private String frameSavePath;

    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_All = 1;
    public static final int SOURCE_BELRITRA = 2;
    public static final int SOURCE_WSCAN = 3;
    public List<Point> getLocation() {
        return location;
    }

    /**
     * Keeps the caller's list itself, so later addPoint calls change that list.
     */
    public void setLocation(List<Point> location) {
        this.location = location;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }
    public int getCodeType() {
        return codeType;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public String getDecodeResult() {
        return decodeResult;
    }

    public void setDecodeResult(String decodeResult) {
        this.decodeResult = decodeResult;
    }

    public void addPoint(Point point) {
        location.add(point);
    }

    public void addPoint(int x, int y) {
        Point point = new Point();
        point.set(x, y);
        location.add(point);
    }

    public String getFrameSavePath() {
        return frameSavePath;
    }

    public void setFrameSavePath(String frameSavePath) {
        this.frameSavePath = frameSavePath;
    }

    @Override
    public String toString() {
        // Leaves out frameSavePath.
        return "DecodeCodeInfo{" +
                "location=" + location +
                ", codeType=" + codeType +
                ", source=" + source +
                ", decodeResult='" + decodeResult + '\'' +
                ", belritraTime=" + belritraTime +
                ", wscanTime=" + wscanTime +
                '}';
    }

    public long getBelritraTime() {
        return belritraTime;
    }

    public void setBelritraTime(long belritraTime) {
        this.belritraTime = belritraTime;
    }

    public long getWscanTime() {
        return wscanTime;
    }

    public void setWscanTime(long wscanTime) {
        this.wscanTime = wscanTime;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so an instance never equals a subclass instance.
        if (o == null || DecodeCodeInfo.class != o.getClass()) return false;

        DecodeCodeInfo that = (DecodeCodeInfo) o;

        if (codeType != that.codeType) return false;
        return decodeResult != null ? decodeResult.equals(that.decodeResult) : that.decodeResult == null;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, keeping equal objects' hashes equal.
        int result = codeType;
        result = 31 * result + (decodeResult != null ? decodeResult.hashCode() : 0);
        return result;
    }
}
