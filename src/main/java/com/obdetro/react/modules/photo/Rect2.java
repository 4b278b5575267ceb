/*
 * Plain holder of four package-private int rectangle edges, without behavior.
 */
package com.obdetro.react.modules.photo;

/**
 * 根据左上角、右下角坐标的矩形
 */
public class Rect2 {
    int left;
    int top;
    int right;
    int bottom;
}
