package com.obdetro.react.modules.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * JS CameraRoll: save an image or video to the gallery, list the newest photos, delete photos.
 */
public class CameraRollManager extends ReactContextBaseJavaModule {

    public CameraRollManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CameraRollManager";
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Lets this module replace another registered module with the same name.
        return true;
    }

    /** type "video" saves to the videos collection, anything else to images; resolves the new uri. */
    @ReactMethod
    public void saveToCameraRoll(final String uri, final String type, final Promise promise) {
        // Copying runs on its own thread, and the promise is settled from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = getReactApplicationContext().getContentResolver();
                boolean video = "video".equals(type);
                Uri source = Uri.parse(uri);
                ContentValues values = new ContentValues();
                // The gallery entry is named after the source's last path segment, which is null
                // for a uri without a path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getLastPathSegment());
                Uri target = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when no gallery row could be created.
                if (target == null) {
                    promise.reject("E_UNABLE_TO_SAVE", "Could not create a gallery entry");
                    return;
                }
                try (InputStream in = resolver.openInputStream(source); OutputStream out = resolver.openOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    promise.resolve(target.toString());
                } catch (Exception e) {
                    // On any copy failure, including a null stream, the just-created gallery row
                    // is deleted so no empty entry remains.
                    resolver.delete(target, null, null);
                    promise.reject("E_UNABLE_TO_SAVE", "Could not save " + uri + ": " + e.getMessage());
                }
            }
        }, "CameraRollSave").start();
    }

    /**
     * params.first photos, newest first, taken before params.after (a timestamp in ms) if given.
     */
    @ReactMethod
    public void getPhotos(final ReadableMap params, final Promise promise) {
        // Read on the calling thread, so a missing "first" throws from this call instead of
        // rejecting the promise.
        final int first = params.getInt("first");
        final String after = params.hasKey("after") ? params.getString("after") : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
                // Strictly earlier than after, which is compared as milliseconds in DATE_TAKEN.
                String selection = after == null ? null : MediaStore.Images.Media.DATE_TAKEN + " < ?";
                String[] args = after == null ? null : new String[]{after};
                try (Cursor cursor = getReactApplicationContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, args,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
                    WritableArray edges = Arguments.createArray();
                    String last = null;
                    // Stops after first rows. A first of zero or less returns no edges.
                    while (cursor != null && edges.size() < first && cursor.moveToNext()) {
                        WritableMap image = Arguments.createMap();
                        image.putString("uri", Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                cursor.getString(0)).toString());
                        image.putInt("width", cursor.getInt(4));
                        image.putInt("height", cursor.getInt(5));
                        WritableMap node = Arguments.createMap();
                        node.putString("type", cursor.getString(1));
                        node.putString("group_name", cursor.getString(2));
                        // DATE_TAKEN is in milliseconds and timestamp is in seconds. For example,
                        // 1500 becomes 1.5.
                        node.putDouble("timestamp", cursor.getLong(3) / 1000d);
                        node.putMap("image", image);
                        WritableMap edge = Arguments.createMap();
                        edge.putMap("node", node);
                        edges.pushMap(edge);
                        // end_cursor is the last row's DATE_TAKEN string. Passing it back as after
                        // fetches the next page.
                        last = cursor.getString(3);
                    }
                    WritableMap pageInfo = Arguments.createMap();
                    // If the loop stopped at first rows, the cursor sits on the last row read, and
                    // more rows exist only if that row is not the last. If the rows ran out, the
                    // cursor is after the last row and this is false. A null cursor also gives
                    // false.
                    pageInfo.putBoolean("has_next_page", cursor != null && !cursor.isAfterLast() && !cursor.isLast());
                    if (last != null) {
                        pageInfo.putString("end_cursor", last);
                    }
                    WritableMap result = Arguments.createMap();
                    result.putArray("edges", edges);
                    result.putMap("page_info", pageInfo);
                    promise.resolve(result);
                } catch (Exception e) {
                    promise.reject("E_UNABLE_TO_LOAD", "Could not get photos: " + e.getMessage());
                }
            }
        }, "CameraRollQuery").start();
    }

    @ReactMethod
    public void deletePhotos(ReadableArray uris, Promise promise) {
        // Runs on its own thread, like the other CameraRoll calls.
        new Thread(new DeletePhotosTask(uris, promise), "CameraRollDelete").start();
    }
}
