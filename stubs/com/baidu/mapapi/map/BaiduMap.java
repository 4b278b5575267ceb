// Stand-in for the Baidu Map SDK's BaiduMap (renderer not rebuilt): keeps the camera status, the
// overlay list, the my-location data and the listeners. Camera updates are applied at once and
// reported to the status listener (start, change, finish) as the SDK does; taps on the map view
// reach the marker / map click listeners; the overlays (shapes, then the compass, then markers) are
// drawn where the camera puts them, on no tiles; a snapshot is the view drawn into a bitmap. Settings that only
// change how the SDK draws tiles (map type, traffic, buildings, POIs, padding, layers) are accepted
// and have nothing to draw here.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final double R = 6378137;
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 12, rotate, overlook, minZoom = 4, maxZoom = 21;
    private LatLngBounds limits;
    private boolean loaded;
    private MyLocationData locationData;
    private Point compassPosition = new Point();
    private volatile Bitmap compassIcon;
    private OnMapLoadedCallback loadedCallback;
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener longClickListener;
    private OnMapDoubleClickListener doubleClickListener;

    public interface OnMapStatusChangeListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapDoubleClickListener {
        void onMapDoubleClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    BaiduMap(View view) {
        this.view = view;
    }

    public final Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlay.options = options;
        overlay.extraInfo = options.extraInfo();
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public final List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> added = new ArrayList<>();
        for (OverlayOptions o : options) {
            added.add(addOverlay(o));
        }
        return added;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        view.invalidate();
    }

    public final void clear() {
        for (Overlay o : overlays) {
            o.map = null;
        }
        overlays.clear();
        view.invalidate();
    }

    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay o : overlays) {
            if (o instanceof Marker && bounds.contains(((Marker) o).position)) {
                markers.add((Marker) o);
            }
        }
        return markers;
    }

    public final MapStatus getMapStatus() {
        LatLngBounds bound = new LatLngBounds.Builder().include(fromScreen(0, view.getHeight()))
                .include(fromScreen(view.getWidth(), 0)).build();
        return new MapStatus(rotate, target, overlook, zoom, bound);
    }

    public final void setMapStatus(MapStatusUpdate update) {
        MapStatus start = getMapStatus();
        MapStatus s = update.status;
        if (s != null) {
            target = s.target != null ? s.target : target;
            zoom = Float.isNaN(s.zoom) ? zoom : s.zoom;
            rotate = Float.isNaN(s.rotate) ? rotate : s.rotate;
            overlook = Float.isNaN(s.overlook) ? overlook : s.overlook;
        }
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            int w = update.width > 0 ? update.width : view.getWidth(), h = update.height > 0 ? update.height : view.getHeight();
            target = b.getCenter();
            double dx = Math.abs(mercX(b.northeast.longitude) - mercX(b.southwest.longitude));
            double dy = Math.abs(mercY(b.northeast.latitude) - mercY(b.southwest.latitude));
            if (w > 0 && h > 0) {
                zoom = (float) (18 - Math.log(Math.max(Math.max(dx / w, dy / h), 1e-6)) / Math.log(2));
            }
        }
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        if (limits != null) {
            target = new LatLng(Math.max(limits.southwest.latitude, Math.min(limits.northeast.latitude, target.latitude)),
                    Math.max(limits.southwest.longitude, Math.min(limits.northeast.longitude, target.longitude)));
        }
        view.invalidate();
        if (statusListener != null) {
            MapStatus end = getMapStatus();
            statusListener.onMapStatusChangeStart(start);
            statusListener.onMapStatusChangeStart(start, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
            statusListener.onMapStatusChange(end);
            statusListener.onMapStatusChangeFinish(end);
        }
    }

    /**
     * Nothing is animated here: the camera jumps at once and the status listener sees a single
     * change. The SDK instead moves the camera over a short duration and reports changes along the
     * way.
     */
    public final void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public final void setMapStatusLimits(LatLngBounds bounds) {
        limits = bounds;
    }

    public final float getMaxZoomLevel() {
        return maxZoom;
    }

    public final float getMinZoomLevel() {
        return minZoom;
    }

    public final void setMaxAndMinZoomLevel(float max, float min) {
        if (max < min) {
            return;
        }
        maxZoom = Math.min(21, max);
        minZoom = Math.max(4, min);
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public final Projection getProjection() {
        return new Projection(this);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The data is only stored for getLocationData, and draw never shows it. The SDK draws the
     * location layer when it is enabled.
     */
    public final void setMyLocationData(MyLocationData data) {
        locationData = data;
        view.invalidate();
    }

    public final MyLocationData getLocationData() {
        return locationData;
    }

    public void setCompassPosition(Point position) {
        compassPosition = position;
    }

    public final Point getCompassPosition() {
        return compassPosition;
    }

    /** The compass is drawn with this icon at its position while it is enabled. */
    public void setCompassIcon(Bitmap icon) {
        compassIcon = icon;
        view.postInvalidate();
    }

    public final void snapshotScope(Rect rect, SnapshotReadyCallback callback) {
        Rect area = new Rect(0, 0, view.getWidth(), view.getHeight());
        // Nothing has been drawn before the view has a size (or outside it): no snapshot is made.
        if (area.isEmpty() || (rect != null && !area.intersect(rect))) {
            return;
        }
        Bitmap full = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(full));
        callback.onSnapshotReady(rect == null ? full : Bitmap.createBitmap(full, area.left, area.top, area.width(), area.height()));
    }

    public final void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public final void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    // Drawing-only settings: nothing is drawn by the stand-in.
    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void setMyLocationConfigeration(MyLocationConfiguration configuration) {
    }

    public final void setBuildingsEnabled(boolean enabled) {
    }


    public final void setMapType(int type) {
    }

    public final void showMapPoi(boolean show) {
    }

    public final void setTrafficEnabled(boolean enabled) {
    }

    public final void setViewPadding(int left, int top, int right, int bottom) {
    }

    public void setLayerClickable(MapLayer layer, boolean clickable) {
    }

    public void changeLocationLayerOrder(boolean onTop) {
    }

    /** The map view got a size: the map counts as loaded, and the load callback runs once. */
    void onViewSized() {
        if (!loaded) {
            loaded = true;
            view.post(() -> {
                if (loadedCallback != null) {
                    loadedCallback.onMapLoaded();
                }
            });
        }
    }

    /** Draws the overlays at their places on the current camera: shapes first, markers on top. */
    void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        double mpp = Math.pow(2, 18 - zoom);
        for (Overlay o : overlays) {
            Path path = new Path();
            int fill = 0, color = 0, width = 0;
            if (o.options instanceof CircleOptions && ((CircleOptions) o.options).center != null) {
                CircleOptions c = (CircleOptions) o.options;
                double[] p = toScreen(c.center);
                // a metre on the ground is 1 / cos(latitude) Mercator metres
                path.addCircle((float) p[0], (float) p[1], (float) (c.radius / Math.cos(Math.toRadians(c.center.latitude)) / mpp), Path.Direction.CW);
                fill = c.fillColor;
                if (c.stroke != null) {
                    color = c.stroke.color;
                    width = c.stroke.strokeWidth;
                }
            } else if (o.options instanceof PolygonOptions && ((PolygonOptions) o.options).points != null) {
                PolygonOptions g = (PolygonOptions) o.options;
                line(path, g.points);
                path.close();
                fill = g.fillColor;
                if (g.stroke != null) {
                    color = g.stroke.color;
                    width = g.stroke.strokeWidth;
                }
            } else if (o.options instanceof PolylineOptions && ((PolylineOptions) o.options).points != null) {
                PolylineOptions l = (PolylineOptions) o.options;
                line(path, l.points);
                color = l.color;
                width = l.width;
                paint.setPathEffect(l.dottedLine ? new DashPathEffect(new float[]{width * 2f, width * 2f}, 0) : null);
            } else if (o.options instanceof ArcOptions && ((ArcOptions) o.options).start != null) {
                ArcOptions a = (ArcOptions) o.options;
                double[] s = toScreen(a.start), m = toScreen(a.middle), e = toScreen(a.end);
                // the quadratic curve from start to end that passes through the middle point
                path.moveTo((float) s[0], (float) s[1]);
                path.quadTo((float) (2 * m[0] - (s[0] + e[0]) / 2), (float) (2 * m[1] - (s[1] + e[1]) / 2), (float) e[0], (float) e[1]);
                color = a.color;
                width = a.width;
            } else {
                continue;
            }
            if (fill != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill);
                canvas.drawPath(path, paint);
            }
            if (width > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                paint.setStrokeWidth(width);
                canvas.drawPath(path, paint);
            }
            paint.setPathEffect(null);
        }
        Bitmap compass = compassIcon;
        if (compass != null && uiSettings.isCompassEnabled()) {
            canvas.drawBitmap(compass, compassPosition.x, compassPosition.y, null);
        }
        for (Overlay o : overlays) {
            if (o instanceof Marker) {
                Marker m = (Marker) o;
                Bitmap icon = m.icon.bitmap;
                double[] p = toScreen(m.position);
                canvas.drawBitmap(icon, (float) (p[0] - m.anchorX * icon.getWidth()), (float) (p[1] - m.anchorY * icon.getHeight()), null);
            }
        }
    }

    private void line(Path path, List<LatLng> points) {
        for (int i = 0; i < points.size(); i++) {
            double[] p = toScreen(points.get(i));
            if (i == 0) {
                path.moveTo((float) p[0], (float) p[1]);
            } else {
                path.lineTo((float) p[0], (float) p[1]);
            }
        }
    }

    void onTap(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) instanceof Marker) {
                Marker m = (Marker) overlays.get(i);
                Bitmap icon = m.icon.bitmap;
                double[] p = toScreen(m.position);
                double left = p[0] - m.anchorX * icon.getWidth(), top = p[1] - m.anchorY * icon.getHeight();
                if (x >= left && x < left + icon.getWidth() && y >= top && y < top + icon.getHeight()) {
                    if (markerClickListener != null) {
                        markerClickListener.onMarkerClick(m);
                    }
                    return;
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    void onDoubleTap(float x, float y) {
        if (doubleClickListener != null) {
            doubleClickListener.onMapDoubleClick(fromScreen(x, y));
        }
    }

    void onLongPress(float x, float y) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    LatLng fromScreen(double x, double y) {
        double mpp = Math.pow(2, 18 - zoom);
        double mx = mercX(target.longitude) + (x - view.getWidth() / 2.0) * mpp;
        double my = mercY(target.latitude) - (y - view.getHeight() / 2.0) * mpp;
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(my / R)) - Math.PI / 2), Math.toDegrees(mx / R));
    }

    private double[] toScreen(LatLng p) {
        double mpp = Math.pow(2, 18 - zoom);
        return new double[]{view.getWidth() / 2.0 + (mercX(p.longitude) - mercX(target.longitude)) / mpp,
                view.getHeight() / 2.0 - (mercY(p.latitude) - mercY(target.latitude)) / mpp};
    }

    private static double mercX(double lng) {
        return R * Math.toRadians(lng);
    }

    private static double mercY(double lat) {
        double l = Math.toRadians(Math.max(-85, Math.min(85, lat)));
        return R * Math.log(Math.tan(Math.PI / 4 + l / 2));
    }
}
