// Stand-in for the Baidu map clusterutil's ClusterRenderer (relocated and renamed outside code,
// served nowhere): a(Set) = clusters changed, a(listener) = the four click-listener setters,
// a() = added to the manager, b() = removed from it.
package j.b.e;

import com.obdetro.react.views.baidumapview.base.cluster.MarkerItem;

import java.util.Set;

import j.b.c_2;

public interface a<T extends MarkerItem> {
    void a(Set<? extends j.b.a<T>> clusters);

    void a(c_2.c_3<T> listener);

    void a(c_2.d_2<T> listener);

    void a(c_2.e_2<T> listener);

    void a(c_2.f_2<T> listener);

    void a();

    void b();
}
