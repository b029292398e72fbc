// Stand-in for android-maps-utils' geometry Point (it builds on play-services-maps, which cannot run here): an x/y pair.
package com.google.maps.android.geometry;

public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
