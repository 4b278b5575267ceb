/*
 * An ImageView that draws a generated barcode or QR code. Setters only store values and raise a
 * dirty flag. render then copies type, content, size and scale into a BitmapTask, which builds the
 * bitmap with CodeBitmapFactory on a background thread and posts it back into the view. Because
 * the task holds the view only weakly, a view that is discarded before the bitmap is ready is
 * neither kept alive nor updated.
 */
package com.obdetro.react.modules.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BarcodeImageView extends ImageView {
    private static class BitmapTask extends AsyncTask<String, Void, Bitmap> {
        private WeakReference<BarcodeImageView> viewRef;
        private String type;
        private String content;
        private int width;
        private int height;
        private boolean scale;

        public BitmapTask(
                BarcodeImageView imageView,
                String type,
                String content,
                int width,
                int height,
                boolean scale
        ) {
            super();

            viewRef = new WeakReference<>(imageView);
            this.type = type;
            this.content = content;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return CodeBitmapFactory.createBitmap(type, content, width, height, scale);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            BarcodeImageView imageView = viewRef.get();
            if (imageView != null) {
                // Whatever the factory returned, including null, is passed on as is.
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private String type;
    private String content;
    private int width;
    private int height;
    private boolean scale;
    private boolean dirty = false;

    public BarcodeImageView(Context context) {
        super(context);

        init(context);
    }

    public BarcodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public BarcodeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        // FIT_XY stretches the bitmap to the view's bounds, so its aspect ratio is not preserved.
        setScaleType(ScaleType.FIT_XY);
    }

    public String getContent() {
        return content;
    }

    public int getImageHeight() {
        // Negative sizes are stored back as 0, so the task never receives a negative width or
        // height.
        if (height <= 0) {
            height = 0;
        }

        return height;
    }

    public int getImageWidth() {
        if (width <= 0) {
            width = 0;
        }

        return width;
    }

    public boolean getScale() {
        return scale;
    }

    public String getType() {
        // A null or empty type falls back to QRCode, and that default is written into the field.
        if (type == null || "".equalsIgnoreCase(type)) {
            type = "QRCode";
        }

        return type;
    }

    public void setContent(String content) {
        dirty = true;
        this.content = content;
    }

    public void setImageHeight(int imageHeight) {
        dirty = true;
        this.height = imageHeight;
    }

    public void setImageWidth(int imageWidth) {
        dirty = true;
        this.width = imageWidth;
    }

    public void setScale(boolean scale) {
        dirty = true;
        this.scale = scale;
    }

    public void setType(String type) {
        // Like the other setters this marks the view dirty, so a type change alone re-renders.
        dirty = true;
        this.type = type;
    }

    public void render(String content) {
        if (!dirty) {
            return;
        }

        // The flag is cleared before the empty-content check, so empty content consumes the
        // pending change; calling render again with unchanged state does nothing until a setter
        // runs.
        dirty = false;
        this.content = content;

        if(TextUtils.isEmpty(content)){
            return;
        }
        // Values are copied into the task now, so setter calls made while it runs take effect only
        // on the next render.
        new BitmapTask(
                this,
                this.getType(),
                this.getContent(),
                this.getImageWidth(),
                this.getImageHeight(),
                scale
        ).execute();
    }
}
