// Stand-in for the Baidu map clusterutil's ClusterManager (relocated and renamed outside code,
// served nowhere): holds the items and, for a zoom level, groups them by screen distance (the items
// in a 100 px square centred on a cluster's first item at that zoom, on a 256 px Mercator world) and hands the
// clusters to its renderer. a(renderer) sets the renderer, a() clears the items, a(items) adds
// items, a(zoom, force) clusters for that zoom (unless it equals the last one and force is off).
// The nested listener types are the click listeners a renderer can be given; nothing here sets them.
package j.b;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.base.cluster.MarkerItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class c_2<T extends MarkerItem> {
    private static final double MAX_DISTANCE_PX = 100;
    private final List<T> items = new ArrayList<>();
    private j.b.e.a<T> renderer;
    private float lastZoom = Float.NaN;

    public interface c_3<T extends MarkerItem> {
    }

    public interface d_2<T extends MarkerItem> {
    }

    public interface e_2<T extends MarkerItem> {
    }

    public interface f_2<T extends MarkerItem> {
    }

    public c_2(Context context, BaiduMap map) {
    }

    public void a(j.b.e.a<T> renderer) {
        if (this.renderer != null) {
            this.renderer.b();
        }
        this.renderer = renderer;
        renderer.a();
    }

    public void a() {
        items.clear();
    }

    public void a(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void a(float zoom, boolean force) {
        if (!force && zoom == lastZoom) {
            return;
        }
        lastZoom = zoom;
        double span = MAX_DISTANCE_PX / Math.pow(2, (int) zoom) / 256;
        Set<a<T>> clusters = new LinkedHashSet<>();
        boolean[] taken = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (taken[i]) {
                continue;
            }
            double[] p = world(items.get(i).getPosition());
            a<T> cluster = new a<>(items.get(i).getPosition());
            // Each item joins the first cluster whose square holds it. The library's algorithm
            // moves it to the nearest cluster and runs off the UI thread.
            for (int k = i; k < items.size(); k++) {
                double[] q = world(items.get(k).getPosition());
                if (!taken[k] && Math.abs(q[0] - p[0]) <= span / 2 && Math.abs(q[1] - p[1]) <= span / 2) {
                    taken[k] = true;
                    cluster.items.add(items.get(k));
                }
            }
            clusters.add(cluster);
        }
        if (renderer != null) {
            renderer.a(clusters);
        }
    }

    /** Spherical Mercator on a world of width 1. */
    private static double[] world(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return new double[]{p.longitude / 360 + 0.5, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }
}
