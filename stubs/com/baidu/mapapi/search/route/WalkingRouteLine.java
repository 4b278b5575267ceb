// Stand-in for the Baidu Map SDK's WalkingRouteLine (route server not rebuilt): one step per
// segment of the route RoutePlanSearch computes.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.ArrayList;
import java.util.List;

public class WalkingRouteLine extends RouteLine<WalkingRouteLine.WalkingStep> {
    WalkingRouteLine(List<List<LatLng>> segments, int distance, int duration) {
        steps = new ArrayList<>();
        for (List<LatLng> segment : segments) {
            steps.add(new WalkingStep(segment));
        }
        this.distance = distance;
        this.duration = duration;
    }

    public static class WalkingStep extends RouteStep {
        WalkingStep(List<LatLng> wayPoints) {
            this.wayPoints = wayPoints;
        }
    }
}
