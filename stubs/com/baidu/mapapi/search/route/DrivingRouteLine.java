// Stand-in for the Baidu Map SDK's DrivingRouteLine (route server not rebuilt): one step per
// segment of the route RoutePlanSearch computes.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteLine extends RouteLine<DrivingRouteLine.DrivingStep> {
    DrivingRouteLine(List<List<LatLng>> segments, int distance, int duration) {
        steps = new ArrayList<>();
        for (List<LatLng> segment : segments) {
            steps.add(new DrivingStep(segment));
        }
        this.distance = distance;
        this.duration = duration;
    }

    public static class DrivingStep extends RouteStep {
        DrivingStep(List<LatLng> wayPoints) {
            this.wayPoints = wayPoints;
        }
    }
}
