// Stand-in for android-image-cropper's CropImage (com.theartofdev.edmodo:android-image-cropper, which no
// registry here serves), the members expo-image-picker calls. The library's crop screen is not rebuilt:
// the crop goes to the device's crop activity (com.android.camera.action.CROP) with the aspect and the
// output file, and its answer is read back as the library hands it on (the written file and its rectangle).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {}

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        // Unlike the library, which returns null for null data, this stub never returns null.
        return new ActivityResult(data == null ? null : data.getData());
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent("com.android.camera.action.CROP");

        private ActivityBuilder(Uri source) {
            intent.setDataAndType(source, "image/*").putExtra("crop", "true");
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            intent.putExtra("aspectX", x).putExtra("aspectY", y);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixed) {
            intent.putExtra("scale", fixed);
            return this;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            return this;
        }

        public ActivityBuilder setOutputUri(Uri output) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            intent.putExtra("outputFormat", format.name());
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(intent);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Rect cropRect = new Rect();

        private ActivityResult(Uri uri) {
            this.uri = uri;
            if (uri != null && "file".equals(uri.getScheme())) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uri.getPath(), bounds);
                cropRect.set(0, 0, Math.max(bounds.outWidth, 0), Math.max(bounds.outHeight, 0));
            }
        }

        public Uri getUri() {
            return uri;
        }

        public int getRotation() {
            // This stub always gives 0, while the library reports the rotation it applied.
            return 0;
        }

        public Rect getCropRect() {
            return cropRect;
        }
    }
}
