package com.baidu.mapapi.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.obdetro.react.views.baidumapview.converter.PinOverlayOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import cluster.clustering.ClusterItem;

/** The map stand-in keeps camera and overlays and reports changes; the cluster manager groups by distance. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaiduMapTest {

    private TextureMapView sizedMap() {
        SDKInitializer.initialize(RuntimeEnvironment.getApplication());
        TextureMapView view = new TextureMapView(RuntimeEnvironment.getApplication(), new BaiduMapOptions());
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 800);
        return view;
    }

    @Test
    public void statusChangesAreAppliedAndReported() {
        BaiduMap map = sizedMap().getMap();
        List<MapStatus> finished = new ArrayList<>();
        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            public void onMapStatusChangeStart(MapStatus s) { }
            public void onMapStatusChangeStart(MapStatus s, int reason) { }
            public void onMapStatusChange(MapStatus s) { }
            public void onMapStatusChangeFinish(MapStatus s) { finished.add(s); }
        });
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(39.9, 116.4)).zoom(15).build()));
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(30).build()));
        assertEquals(2, finished.size());
        MapStatus last = finished.get(1);
        assertEquals(39.9, last.target.latitude, 1e-9);
        assertEquals(21f, last.zoom, 0);
        assertTrue(last.bound.contains(new LatLng(39.9, 116.4)));
        LatLngBounds box = new LatLngBounds.Builder().include(new LatLng(30, 120)).include(new LatLng(31, 121)).build();
        map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(box));
        assertTrue(map.getMapStatus().bound.contains(new LatLng(30.01, 120.01)));
        assertTrue(map.getMapStatus().bound.contains(new LatLng(30.99, 120.99)));
    }

    @Test
    public void markersAreKeptUntilRemoved() {
        BaiduMap map = sizedMap().getMap();
        Bundle extra = new Bundle();
        extra.putString("id", "s1");
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        Overlay marker = map.addOverlay(new MarkerOptions().position(new LatLng(30.5, 120.5)).icon(icon).extraInfo(extra));
        map.addOverlay(new MarkerOptions().position(new LatLng(10, 10)).icon(icon));
        LatLngBounds box = new LatLngBounds.Builder().include(new LatLng(30, 120)).include(new LatLng(31, 121)).build();
        assertEquals(Arrays.asList(marker), map.getMarkersInBounds(box));
        assertEquals("s1", ((Marker) marker).getExtraInfo().getString("id"));
        marker.remove();
        assertTrue(map.getMarkersInBounds(box).isEmpty());
    }

    @Test
    public void clusterManagerGroupsNearItems() {
        j.b.c_2<PinOverlayOptions> manager = new j.b.c_2<>(RuntimeEnvironment.getApplication(), sizedMap().getMap());
        List<Set<? extends j.b.a<PinOverlayOptions>>> changes = new ArrayList<>();
        manager.a(new j.b.e.a<PinOverlayOptions>() {
            public void a(Set<? extends j.b.a<PinOverlayOptions>> clusters) { changes.add(clusters); }
            public void a(j.b.c_2.c_3<PinOverlayOptions> l) { }
            public void a(j.b.c_2.d_2<PinOverlayOptions> l) { }
            public void a(j.b.c_2.e_2<PinOverlayOptions> l) { }
            public void a(j.b.c_2.f_2<PinOverlayOptions> l) { }
            public void a() { }
            public void b() { }
        });
        manager.a(Arrays.asList(new PinOverlayOptions(new LatLng(30, 120)), new PinOverlayOptions(new LatLng(30.001, 120.001)),
                new PinOverlayOptions(new LatLng(31, 121))));
        manager.a(10f, true);
        manager.a(10f, false);
        assertEquals(1, changes.size());
        assertEquals(2, changes.get(0).size());
        int[] sizes = changes.get(0).stream().mapToInt(ClusterItem::getSize).sorted().toArray();
        assertEquals(1, sizes[0]);
        assertEquals(2, sizes[1]);
    }
}
