/*
 * Deletes images from the device media store for a React Native call. run walks the given URI
 * strings, resolveUri turns each into a content URI, and the content resolver deletes that URI.
 * findImageUri maps a file path to the image's media store row. The promise is resolved once after
 * the loop finishes, or rejected with the first exception.
 */
package com.obdetro.react.modules.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class DeletePhotosTask implements Runnable {
    private static final String TAG = "DeletePhotosTask";

    private ReadableArray uris;
    private Promise promise;

    private static final String FILE_URI_PREFIX = "file:///";
    private static final String CONTENT_URI_PATTERN = "^content://.*";
    private static final String FILE_URI_PATTERN = "^file://.*";

    public DeletePhotosTask(ReadableArray uris) {
        this.uris = uris;
    }

    public DeletePhotosTask(ReadableArray uris, Promise promise) {
        this.uris = uris;
        this.promise = promise;
    }

    // Turns a content URI, an absolute path or a file URI into a deletable content URI.
    private Uri resolveUri(String uriStr) throws URISyntaxException {
        if (uriStr.matches(CONTENT_URI_PATTERN)) {
            return Uri.parse(uriStr);
        } else if (uriStr.startsWith(File.separator)) {
            return findImageUri(ApplicationUtil.getContext(), uriStr);
        } else if (uriStr.matches(FILE_URI_PATTERN)){
            URI uri = new URI(uriStr);
            File file = new File(uri);
            return findImageUri(ApplicationUtil.getContext(), file.getAbsolutePath());
        } else {
            return null;
        }
    }


    @Override
    public void run() {

        Context mContext = ApplicationUtil.getApplication();
        ContentResolver mContentResolver = mContext.getContentResolver();
        try {
            // The first failure ends the loop: images already deleted stay deleted and the
            // remaining URIs are skipped.
            for(int i=0; i<uris.size(); i++) {
                String uriStr = uris.getString(i);
                Uri uri = resolveUri(uriStr);
                Log.d(TAG, String.format("delete %s uri:%s", uriStr, uri.getPath()));
                // A zero row count, for example when nothing matched, is only logged and does not
                // fail the task.
                int rows = mContentResolver.delete(uri, null, null);
                Log.d(TAG, String.format("delete rows:%s", Integer.toString(rows)));
            }
            promise.resolve("succ");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    // Looks up the media store content URI of an image by its file path.
    public static Uri findImageUri(Context context, String filePath) {
        Cursor cursor = null;
        try {
            // The DATA column must equal the path string exactly, so a differently spelled path
            // finds no row.
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[] { filePath }, null);

            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), ""+id);
            }
        } finally {
            // Runs on both return paths, so the cursor is closed even when a row is found.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
