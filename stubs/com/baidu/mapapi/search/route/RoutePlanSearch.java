// Stand-in for the Baidu Map SDK's RoutePlanSearch (the route server is not reachable and not
// rebuilt): a request with both ends is answered on the main thread with the SDK's NETWORK_ERROR
// result and no routes; a request missing an end is refused (false), as the SDK does.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class RoutePlanSearch {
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
        handler.post(() -> l.onGetWalkingRouteResult(new WalkingRouteResult(SearchResult.ERRORNO.NETWORK_ERROR)));
        return true;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final OnGetRoutePlanResultListener l = listener;
        if (l == null || option == null || option.from == null || option.to == null) {
            return false;
        }
        handler.post(() -> l.onGetDrivingRouteResult(new DrivingRouteResult(SearchResult.ERRORNO.NETWORK_ERROR)));
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
