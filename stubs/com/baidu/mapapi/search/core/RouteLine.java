// Stand-in for the Baidu Map SDK's RouteLine (search server not rebuilt): a route's steps, length
// (m) and duration (s).
package com.baidu.mapapi.search.core;

import java.util.List;

public class RouteLine<T extends RouteStep> {
    protected List<T> steps;
    protected int distance, duration;

    public List<T> getAllStep() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }
}
