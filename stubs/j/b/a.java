// Stand-in for the Baidu map clusterutil's Cluster (relocated and renamed outside code, served
// nowhere): the items grouped at the position of the first one.
package j.b;

import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.base.cluster.MarkerItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cluster.clustering.ClusterItem;

public class a<T extends MarkerItem> implements ClusterItem<T> {
    private final LatLng position;
    final List<T> items = new ArrayList<>();

    a(LatLng position) {
        this.position = position;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public Collection<T> getItems() {
        return items;
    }

    @Override
    public int getSize() {
        return items.size();
    }
}
