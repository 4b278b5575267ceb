/*
 * Turns one map annotation's props into Baidu MarkerOptions. Setters store position, title,
 * disabled state, image source, size, offset and z-order, and the ones that change the look clear
 * the per-instance icon. The next createOverlayOptions then asks getIcon, which checks a static
 * descriptor cache keyed by getBitmapDescKey before building a descriptor in buildIcon. A custom
 * image is fetched through Fresco on the UI thread and stored in a static bitmap cache, and then
 * refreshOverlay is called. Until that bitmap exists, and unless the title shows, no marker
 * options are produced. Both static caches are shared by every instance and are emptied when the
 * last counted instance is finalized.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.views.baidumapview.base.OverlayView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A facade class for Baidu Marker
 * <p>
 * Note that the {@code imageUri}, {@code bitmap} and {@code showTitle} cannot be used at the same time,
 * cause of the Baidu Marker can only has one type of bitmap descriptor.
 * So, when all there props are specified, the only {@code showTitle} will take effect.
 */
public class AnnotationOverlay extends OverlayView {
    private static String TAG = "MapAnnotation";
    /**
     * Counts constructed instances. finalize decrements it and clears both static caches when it
     * reaches zero.
     */
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    private LatLng coordinate;
    private String title;
    private boolean disable;
    private int imageWidth;
    private int imageHeight;
    private int centerOffsetX;
    private int centerOffsetY;
    private float anchorX;
    private float anchorY;
    private String animationType;
    private int zIndex;
    private String imageUri;
    // Bitmap loaded from imageUri, scaled to imageWidth * imageHeight when the icon is built
    private Bitmap bitmap;
    /**
     * True until setImageSrc runs. It selects the bundled store drawable in buildIcon and the
     * fixed anchors in updateAnchor.
     */
    public boolean useResourceIcon;

    /**
     * When set, the icon is the inflated title bubble whatever useResourceIcon or the loaded
     * bitmap say, and it gets its own cache key.
     */
    private boolean showTitle;
    /**
     * Shared by every instance and keyed by getBitmapDescKey, so markers with the same look reuse
     * one descriptor. androidx LruCache counts entries by default, so at most 15 are kept.
     */
    private static final androidx.collection.LruCache<String, BitmapDescriptor> iconCache = new androidx.collection.LruCache<>(15);
    /**
     * Decoded bitmaps keyed by image URI and shared across instances, so a repeated imageSrc skips
     * the Fresco fetch. At most 10 entries are kept.
     */
    private static final androidx.collection.LruCache<String, Bitmap> bitmapCache = new androidx.collection.LruCache<>(10);
    /**
     * Per-instance descriptor last built by buildIcon. Null forces getIcon to consult the shared
     * cache or rebuild.
     */
    private BitmapDescriptor icon;


    public AnnotationOverlay(Context context) {
        super(context);
        init(context);
    }

    public AnnotationOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnnotationOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Every constructor passes through here, so each instance is counted exactly once,
        // matching the single decrement in finalize.
        instanceCount.incrementAndGet();
        // Default icon
        useResourceIcon = true;

        // These only take effect after setImageSrc clears useResourceIcon. Until then updateAnchor
        // keeps the anchor at 0.5, 1.0 (0.5, 0.699 while the title shows).
        imageWidth = 30;
        imageHeight = 41;
        centerOffsetX = 0;
        centerOffsetY = -20;
        updateAnchor();
        zIndex = 1;
    }

    @Override
    public void attachToMap(TextureMapView mapView) {

    }

    /**
     * Returns null when no icon can be produced yet, such as a custom image whose bitmap has not
     * loaded, or when no coordinate is set, so callers must handle a missing marker. The overlay
     * id, when present, travels in the marker's extraInfo bundle.
     */
    @Override
    public MarkerOptions createOverlayOptions() {
        Bundle extraInfo = new Bundle();
        if (getOverlayId() != null) {
            extraInfo.putString("id", getOverlayId());
        }
        BitmapDescriptor icon = getIcon();
        if (icon == null || coordinate == null) return null;
        MarkerOptions markerOptions = new MarkerOptions()
                .position(coordinate)
                .extraInfo(extraInfo)
                .zIndex(zIndex)
                .icon(icon)
                .anchor(anchorX, anchorY);

        // Any non-empty animationType selects the grow animation. The string's value is not
        // otherwise inspected.
        if (!TextUtils.isEmpty(animationType)) {
            markerOptions.animateType(MarkerOptions.MarkerAnimateType.grow);
        }

        Log.d(TAG, coordinate.latitude + "," + coordinate.longitude + " z:" + zIndex + " anchor:" + anchorX + "," + anchorY);
        return markerOptions;
    }


    /**
     * Checks the instance icon first, then the shared cache, then builds. A cache hit is returned
     * without being stored in the icon field, so later calls repeat the lookup. A null key (custom
     * image not loaded) skips the cache entirely, and a null build result is never cached.
     */
    private BitmapDescriptor getIcon() {
        // The setters that change the look (title, disable, image and size) clear this field.
        if (icon != null) return icon;
        String key = getBitmapDescKey();
        if (key != null) {
            BitmapDescriptor cachedDesc = iconCache.get(key);
            if (cachedDesc != null) {
                return cachedDesc;
            }
        }

        BitmapDescriptor desc = buildIcon();
        if (key != null && desc != null) {
            iconCache.put(key, desc);
        }
        return desc;
    }

    /**
     * Generate the cache key.
     * For custom icon, it is [imageUri]:[imageWidth]-[imageHeight].
     * For default icon, it is the disable flag.
     *
     * @return Key for icon cache
     */
    private String getBitmapDescKey() {
        // When title is shown, the key is distinct by title-disable
        if (showTitle) {
            // For example, title "A" with disable false gives "A-false". Title keys always end in
            // -true or -false, default keys are a bare "true" or "false", and custom keys end in
            // digits, so the three kinds cannot collide.
            return title + "-" + disable;
        }
        // For default icon, it has only one
        if (useResourceIcon) {
            return "" + disable;
        }
        // For custom icon, the key is distinct by imageUri + size
        if (bitmap != null) {
            // For example, uri "img.png" at 30x41 px gives "img.png:30-41", so the same image at
            // another size is a separate cache entry.
            return imageUri + ":" + imageWidth + "-" + imageHeight;
        }
        // Custom bitmap is not loaded yet
        return null;
    }

    /**
     * Builds the hierarchy for the temporary DraweeHolder in loadImage: CENTER scaling and no
     * fade. The holder's drawable is not added to any view here.
     */
    private com.facebook.drawee.generic.GenericDraweeHierarchy buildHierarchy() {
        return new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER)
                .setFadeDuration(0)
                .build();
    }

    /**
     * Stores the result in the icon field as well as returning it. If no branch produces a
     * descriptor (custom image with no bitmap), the result is null, because getIcon only calls
     * this while icon is null.
     */
    private BitmapDescriptor buildIcon() {
        if (showTitle) {
            // Inflates the bubble layout without a parent, fills in the title, picks the store
            // drawable by disable, then snapshots the view into a descriptor.
            View customBubble = LayoutInflater.from(context).inflate(R.layout.baidu_map_annotation, null, false);
            ((TextView) customBubble.findViewById(R.id.tv_title)).setText(title);
            ((ImageView) customBubble.findViewById(R.id.img_anno))
                    .setBackgroundResource(disable ? R.drawable.store_icon_disabled : R.drawable.store_icon);
            icon = BitmapDescriptorFactory.fromView(customBubble);
        } else if (useResourceIcon) {
            icon = BitmapDescriptorFactory.fromResource(disable ? R.drawable.store_icon_disabled : R.drawable.store_icon);
        } else {
            if (bitmap != null) {
                Bitmap resizedBitmap = null;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Scales only when a positive target dimension differs from the bitmap. For
                // example, a 60x82 bitmap with target 30x41 gets ratios 0.5 and 0.5, while a 30x41
                // bitmap is used as is. Each axis is scaled on its own, so the result takes the
                // target's aspect ratio, not the source's.
                if ((imageHeight > 0 && height != imageHeight) || (imageWidth > 0 && width != imageWidth)) {
                    // Resize the bitmap
                    Matrix matrix = new Matrix();

                    float scaleRatioX = ((float) imageWidth) / width;
                    float scaleRatioY = ((float) imageHeight) / height;
                    matrix.setScale(scaleRatioX, scaleRatioY);

                    // The source bitmap held in bitmapCache stays unscaled, so other sizes can
                    // still be derived from it.
                    resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                } else {
                    resizedBitmap = bitmap;
                }
                icon = BitmapDescriptorFactory.fromBitmap(resizedBitmap);
            }
        }
        return icon;
    }

    /**
     * Anchors are fractions of the icon, with 0 at left/top and 1 at right/bottom. The default
     * drawable sits on its bottom-centre point, and the bubble uses a fixed fraction of its
     * height. A custom image is anchored at its centre shifted by the pixel offset. For example,
     * width 30 with offsetX 0 gives 0.5, and height 41 with offsetY -20 gives (20.5 + 20) / 41 ≈
     * 0.988, near the bottom edge.
     */
    private void updateAnchor() {
        if (useResourceIcon) {
            if (showTitle) {
                anchorX = 0.5F;
                anchorY = 0.69863015F;
            } else {
                anchorX = 0.5F;
                anchorY = 1.0F;
            }
        } else {
            anchorX = (imageWidth / 2.0F - centerOffsetX) / imageWidth;
            anchorY = (imageHeight / 2.0F - centerOffsetY) / imageHeight;
        }
    }

    /**
     * Values outside 0..1 are ignored and the previous value is kept. A later setOffset,
     * setImageSize or setShowTitle overwrites this.
     */
    public void setAnchorX(float x) {
        if (x > 1) return;
        if (x < 0) return;
        this.anchorX = x;
    }

    public void setAnchorY(float y) {
        if (y > 1) return;
        if (y < 0) return;
        this.anchorY = y;
    }

    public void setAnimationType(String type) { this.animationType = type; }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public boolean isDisable() {
        return disable;
    }

    public String getTitle() {
        return title;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
        this.icon = null;
    }

    /**
     * Always switches to the custom-image path and clears the icon, even when the map lacks a
     * string uri. In that case imageUri and bitmap keep their earlier values. The anchor is not
     * recomputed here, only by the next setOffset, setImageSize or setShowTitle.
     */
    public void setImageSrc(ReadableMap source) {
        useResourceIcon = false;
        this.icon = null;
        if (source.hasKey("uri") && ReadableType.String.equals(source.getType("uri"))) {
            String sourceUri = source.getString("uri");
            final String imageUri = sourceUri;
            this.imageUri = imageUri;
            // A cache hit makes the custom icon buildable at once, without a fetch.
            Bitmap bitmap = bitmapCache.get(imageUri);
            if (bitmap != null) {
                this.bitmap = bitmap;
                return;
            }
            // The old image's bitmap is not built under the new URI's key while the new one loads.
            this.bitmap = null;
            // The Fresco holder work is posted to the UI thread. The captured imageUri lets the
            // listener tell whether this load is still the current one.
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadImage(imageUri);
                }
            });
        }
    }

    /**
     * Only http, https and file URIs are fetched. Any other string leaves bitmap null, so no
     * marker options are produced unless the title shows. fetchDecodedImage supplies the
     * dataSource read in the listener, while the controller attached to the holder drives the load
     * that fires onFinalImageSet.
     */
    private void loadImage(final String imageUri) {
        if (imageUri.startsWith("http://") || imageUri.startsWith("https://")
                || imageUri.startsWith("file://")) {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imageUri))
                    .build();
            final com.facebook.datasource.DataSource dataSource =
                    com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
            final com.facebook.drawee.view.DraweeHolder holder =
                    com.facebook.drawee.view.DraweeHolder.create(buildHierarchy(), getContext());
            com.facebook.drawee.controller.BaseControllerListener controllerListener = new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo,
                                            @Nullable Animatable animatable) {
                    com.facebook.common.references.CloseableReference imageReference = null;
                    try {
                        // Drops the result if setImageSrc changed the URI during the load, so a
                        // slow earlier image cannot replace a newer one.
                        if (imageUri.equals(AnnotationOverlay.this.imageUri)) {
                            imageReference = (com.facebook.common.references.CloseableReference) dataSource.getResult();
                            if (imageReference != null) {
                                com.facebook.imagepipeline.image.CloseableImage image = (com.facebook.imagepipeline.image.CloseableImage) imageReference.get();
                                if (image instanceof com.facebook.imagepipeline.image.CloseableBitmap) {
                                    com.facebook.imagepipeline.image.CloseableBitmap imageBitmap = (com.facebook.imagepipeline.image.CloseableBitmap) image;
                                    Bitmap rawBitmap = imageBitmap.getUnderlyingBitmap();
                                    if (rawBitmap != null) {
                                        // The pipeline's bitmap belongs to the reference closed in
                                        // the finally block, so a mutable ARGB_8888 copy is kept
                                        // instead.
                                        Bitmap dumpBitmap = rawBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        AnnotationOverlay.this.bitmap = dumpBitmap;
                                        bitmapCache.put(AnnotationOverlay.this.imageUri, AnnotationOverlay.this.bitmap);
                                        // With bitmap set, getBitmapDescKey now yields a key and
                                        // buildIcon can produce the custom icon.
                                        refreshOverlay();
                                    }
                                }
                            }
                        }
                    } finally {
                        // Runs whether or not the result was used, releasing the data source, the
                        // image reference and the holder once the final image arrives.
                        dataSource.close();
                        if (imageReference != null) {
                            com.facebook.common.references.CloseableReference.closeSafely(imageReference);
                        }
                        holder.onDetach();
                    }
                }
            };
            com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setControllerListener(controllerListener)
                    .setOldController(holder.getController())
                    .build();
            holder.onAttach();
            holder.setController(controller);
        }
    }


    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        this.icon = null;
        updateAnchor();
    }

    public void setTitle(String title) {
        this.title = title;
        this.icon = null;
    }

    /**
     * @param offsetX Should be Dp value, converting to Px will be handled automatically inside.
     * @param offsetY Should be Dp value, converting to Px will be handled automatically inside.
     */
    public void setOffset(int offsetX, int offsetY) {
        // Offsets arrive in dp and are stored in px, the same unit as imageWidth and imageHeight,
        // so updateAnchor divides like for like.
        this.centerOffsetX = dpToPx(offsetX);
        this.centerOffsetY = dpToPx(offsetY);
        updateAnchor();
    }

    /**
     * @param zIndex The greater the zIndex, the more above.
     */
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * @param imageWidth  Should be Dp value, converting to Px will be handled automatically inside.
     * @param imageHeight Should be Dp value, converting to Px will be handled automatically inside.
     */
    public void setImageSize(int imageWidth, int imageHeight) {
        // A new size changes both the cache key and the anchor, hence the cleared icon and the
        // recomputed anchor.
        this.imageWidth = dpToPx(imageWidth);
        this.imageHeight = dpToPx(imageHeight);
        this.icon = null;
        updateAnchor();
    }

    /**
     * Runs when the garbage collector reclaims an instance. The caches are therefore emptied only
     * after every counted instance is gone, at a time chosen by the collector.
     */
    @Override
    protected void finalize() throws Throwable {
        int count = instanceCount.decrementAndGet();
        if (count == 0) {
            Log.i(TAG, "Recycle all bitmap cache");
            iconCache.evictAll();
            bitmapCache.evictAll();
        }
        super.finalize();
    }

    /**
     * Builds an identity string from position, overlay id, image URI and any zIndex above 1.
     * Title, disable, showTitle and size are not part of it. For example, coordinate 31.2, 121.5
     * with id "a", no image and zIndex 1 gives "LAT31.2LNG121.5a".
     */
    public String getHash() {
        String hash = "";
        if (coordinate != null) {
            hash += "LAT" + coordinate.latitude + "LNG" + coordinate.longitude;
        }
        if (!TextUtils.isEmpty(getOverlayId())) {
            hash += getOverlayId();
        }
        if (!TextUtils.isEmpty(imageUri)) {
            hash += "IMG" + imageUri;
        }
        if (zIndex > 1) {
            hash += "Z" + zIndex;
        }
        return hash;
    }

    /**
     * Scales by the screen's horizontal dpi over DENSITY_DEFAULT (160) and rounds to the nearest
     * pixel. At xdpi 320, 15 dp becomes 30 px.
     */
    @Override
    public int dpToPx(int dp) {
        return Math.round(dp * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
