// Stand-in for the Belritra (renamed Scandit) SDK's Quadrilateral: the four corners of a code.
package com.belritra.recognition;

import android.graphics.Point;

public class Quadrilateral {
    public final Point top_left;
    public final Point top_right;
    public final Point bottom_right;
    public final Point bottom_left;

    public Quadrilateral(Point topLeft, Point topRight, Point bottomRight, Point bottomLeft) {
        top_left = topLeft;
        top_right = topRight;
        bottom_right = bottomRight;
        bottom_left = bottomLeft;
    }
}
