/*
 * Turns a React-laid-out view group into a Baidu map marker whose icon is a picture of the view
 * itself, placed at a coordinate with an anchor, a z-order and an optional grow animation. The
 * setters only store state, and createOverlayOptions reads all of it once the view has been
 * measured. It takes the icon from snapshotView, which draws the view into a bitmap through one
 * shared Canvas. createBitmapSafely allocates that bitmap and retries once after a
 * garbage-collection request. getHash builds an identity string from the coordinate, the overlay
 * id and the z-index.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.base.OverlayViewGroup;

public class CustomAnnotationOverlay extends OverlayViewGroup {
    private static String TAG = "MapCustomAnnotation";
    /**
     * One Canvas reused by every instance for snapshots; snapshotView binds a bitmap to it only
     * inside a synchronized block on this object, so two threads never draw into it at once.
     */
    private static final Canvas sharedCanvas = new Canvas();

    private LatLng coordinate;
    private String type;
    /**
     * Defaults are z-index 1 and an anchor of (0.5, 1), so the icon's horizontal middle and bottom
     * edge sit on the coordinate.
     */
    private int zIndex = 1;
    private float anchorX = 0.5f;
    private float anchorY = 1f;
    private String animationType;

    public CustomAnnotationOverlay(Context context) {
        super(context);
    }

    public CustomAnnotationOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAnnotationOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    /**
     * Concatenates only the parts that are set, for example coordinate (39.9, 116.4), id "a" and
     * zIndex 3 give "LAT39.9LNG116.4aZ3"; a zIndex of 1 or less adds nothing, so zIndex 0 and 1
     * hash alike, and an overlay with nothing set hashes to "".
     */
    public String getHash() {
        String hash = "";
        if (coordinate != null) {
            hash += "LAT" + coordinate.latitude + "LNG" + coordinate.longitude;
        }
        if (!TextUtils.isEmpty(getOverlayId())) {
            hash += getOverlayId();
        }
        if (zIndex > 1) {
            hash += "Z" + zIndex;
        }
        return hash;
    }

    public String getType() {
        return type;
    }

    public void setAnchorX(float x) {
        // Values outside 0 to 1 are dropped silently and the previous anchor stays.
        if (x > 1f || x < 0) return;
        this.anchorX = x;
    }

    public void setAnchorY(float y) {
        if (y > 1f || y < 0) return;
        this.anchorY = y;
    }

    public void setAnimationType(String animationType) {
        this.animationType = animationType;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public int dpToPx(int dp) {
        // Scales by the horizontal dpi over the 160 dpi baseline and rounds, so on a screen with
        // xdpi 320, 10 dp gives 20 px.
        int px = Math.round(dp * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    public MarkerOptions createOverlayOptions() {
        // A null result means no marker can be built yet.
        if (coordinate == null) return null;

        Log.d(TAG, "{latitude:" + coordinate.latitude + ",longitude:" + coordinate.longitude + "}");

        // The id and type go into the marker's extra info only when an overlay id exists;
        // otherwise an empty bundle is attached.
        Bundle bundle = new Bundle();
        if (getOverlayId() != null) {
            bundle.putString("id", this.getOverlayId());
            bundle.putString("type", this.type);
        }

        // The view must already have a positive measured size; before layout both are 0 and no
        // marker is produced.
        int mChildWidth = this.getMeasuredWidth();
        int mChildHeight = this.getMeasuredHeight();
        if (mChildWidth <= 0 || mChildHeight <= 0) {
            Log.d(TAG, "mChildWidth or mChildHeight invalid");
            return null;
        }

        Log.d(TAG, "{width:" + mChildWidth + ",height:" + mChildHeight + "}");

        // The snapshot is taken at scale 1, so the icon has the view's own pixel size.
        Bitmap mChildBitmap = snapshotView(this, 1.0f);
        BitmapDescriptor mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mChildBitmap);
        if (mChildBitmap != null) {
            mChildBitmap.recycle();
        }
        if (mBitmapDescriptor == null) {
            Log.d(TAG, "BitmapDescriptor is null ");
            return null;
        }

        MarkerOptions optionsMarker = new MarkerOptions()
                .position(coordinate)
                .icon(mBitmapDescriptor)
                .zIndex(zIndex)
                .anchor(this.anchorX, this.anchorY)
                .extraInfo(bundle);
        // Any non-empty animationType selects the grow animation; the string's value is not
        // otherwise consulted.
        if (!TextUtils.isEmpty(animationType)) {
            optionsMarker.animateType(MarkerOptions.MarkerAnimateType.grow);
        }


        return optionsMarker;
    }


    /**
     * An ImageView holding a BitmapDrawable yields that drawable's own bitmap without drawing. Any
     * other view is drawn into a new ARGB_8888 bitmap of width times scale by height times scale,
     * truncated, so 101 by 50 at 0.5 gives 50 by 25. Returns null if allocation fails.
     */
    public static Bitmap snapshotView(View child, float scale) {
        Bitmap bitmap = null;
        if (child instanceof ImageView) {
            Drawable drawable = ((ImageView) child).getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                return bitmap;
            }
        }
        // 这里测量时必须 计算完大小
        child.clearFocus();
        bitmap = createBitmapSafely(
                (int) (child.getWidth() * scale),
                (int) (child.getHeight() * scale),
                Bitmap.Config.ARGB_8888, 1);

        if (bitmap != null) {
            // The scale is undone by restore and the bitmap is detached by setBitmap(null) before
            // the lock is released, so the next caller starts from a clean shared canvas.
            synchronized (sharedCanvas) {
                Canvas canvas = sharedCanvas;
                canvas.setBitmap(bitmap);
                canvas.save();
                canvas.drawColor(Color.TRANSPARENT);
                canvas.scale(scale, scale);
                child.draw(canvas);
                canvas.restore();
                canvas.setBitmap(null);
            }
        }

        return bitmap;
    }

    /**
     * On OutOfMemoryError it requests a GC and retries with one fewer retry, so retryCount 1
     * allows two attempts and 0 allows one. It returns null when every attempt fails; other
     * exceptions, such as those for a zero size, propagate.
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config, int retryCount) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (retryCount > 0) {
                System.gc();
                return createBitmapSafely(width, height, config, retryCount - 1);
            }
            return null;
        }
    }
}
