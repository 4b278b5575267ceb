// Stand-in for the Baidu map clusterutil's cluster view (relocated outside code, served nowhere):
// what a listener reads from one cluster - its position, its items and their count.
package cluster.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.Collection;

public interface ClusterItem<T> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
