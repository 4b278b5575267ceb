// Stand-in for the Baidu Map SDK's RoutePlanSearch (Baidu's route server can't be had): a request
// with both ends is answered on the main thread with one route computed from the request itself:
// straight segments from the start through the via points to the end, their great-circle length
// in metres, and a duration in seconds at a fixed speed (walking 1.2 m/s, driving 10 m/s). A point
// without a location answers RESULT_NOT_FOUND; a request missing an end is refused (false), as the
// SDK does.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RoutePlanSearch {
    private static final double WALKING_SPEED = 1.2, DRIVING_SPEED = 10;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        final OnGetRoutePlanResultListener l = listener;
        if (l == null || option == null || option.from == null || option.to == null) {
            return false;
        }
        List<List<LatLng>> segments = segments(option.from, null, option.to);
        final WalkingRouteResult result = new WalkingRouteResult(segments == null ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR);
        if (segments != null) {
            double distance = length(segments);
            result.routeLines = Collections.singletonList(new WalkingRouteLine(segments, (int) Math.round(distance), (int) Math.round(distance / WALKING_SPEED)));
        }
        handler.post(() -> l.onGetWalkingRouteResult(result));
        return true;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final OnGetRoutePlanResultListener l = listener;
        if (l == null || option == null || option.from == null || option.to == null) {
            return false;
        }
        // Via points shape this route, but policy, traffic policy and city are ignored, unlike the
        // SDK, whose server plans by them.
        List<List<LatLng>> segments = segments(option.from, option.passBy, option.to);
        final DrivingRouteResult result = new DrivingRouteResult(segments == null ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR);
        if (segments != null) {
            double distance = length(segments);
            result.routeLines = Collections.singletonList(new DrivingRouteLine(segments, (int) Math.round(distance), (int) Math.round(distance / DRIVING_SPEED)));
        }
        handler.post(() -> l.onGetDrivingRouteResult(result));
        return true;
    }

    public void destroy() {
        listener = null;
    }

    /** The straight segments start - via points - end, or null if a point has no location. */
    private static List<List<LatLng>> segments(PlanNode from, List<PlanNode> via, PlanNode to) {
        List<PlanNode> nodes = new ArrayList<>();
        nodes.add(from);
        if (via != null) {
            nodes.addAll(via);
        }
        nodes.add(to);
        List<List<LatLng>> segments = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) == null || nodes.get(i).location == null) {
                return null;
            }
            if (i > 0) {
                segments.add(Arrays.asList(nodes.get(i - 1).location, nodes.get(i).location));
            }
        }
        return segments;
    }

    private static double length(List<List<LatLng>> segments) {
        double metres = 0;
        for (List<LatLng> s : segments) {
            metres += DistanceUtil.getDistance(s.get(0), s.get(1));
        }
        return metres;
    }
}
