package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device's other programs that answer what the app asks of them, played as Android runs them:
 * Android's chooser, the gallery (picks an image or a video from the album, crops), the camera, System UI's
 * screen-capture prompt, the package installer (its start is printed), the permission prompt, and
 * the media store (the album) they share. At start they are installed, with the device's mounted shared storage and the sizes of its disks;
 * then {@code result ok [FILE]} / {@code result cancel} answer the app's pending activity result
 * (the gallery picks FILE, the camera takes FILE as its photo) and {@code permission grant|deny}
 * its pending permission request.
 */
public final class OtherApps {
    /**
     * Package names of the device's own apps. Requests to these are answered by result, never by
     * an app activity.
     */
    private static final String GALLERY = "com.android.gallery3d";
    private static final String CAMERA = "com.android.camera2";
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final String INSTALLER = "com.android.packageinstaller";
    private static final String CROP = "com.android.camera.action.CROP";
    /**
     * The extra under which the allowed capture's binder goes back to the app.
     */
    private static final String PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";


    private OtherApps() {}

    /** The device at start: the apps installed besides this one, its shared storage and its disks. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A single gallery activity answers PICK by type, PICK of album URIs, and GET_CONTENT.
        ComponentName pick = new ComponentName(GALLERY, GALLERY + ".app.PickActivity");
        addActivity(pm, pick, Intent.ACTION_PICK,
                "image/*", "video/*", "vnd.android.cursor.dir/image", "vnd.android.cursor.dir/video");
        // Robolectric matches an intent's type as given (a device asks the provider of its URI for
        // it), so the gallery also names the album's URIs
        IntentFilter album = new IntentFilter(Intent.ACTION_PICK);
        album.addCategory(Intent.CATEGORY_DEFAULT);
        album.addDataScheme(ContentResolver.SCHEME_CONTENT);
        album.addDataAuthority(MediaStore.AUTHORITY, null);
        pm.addIntentFilterForActivity(pick, album);
        // as a device's gallery, it also hands out an image, a video or any file as content (GET_CONTENT)
        IntentFilter content = filter(Intent.ACTION_GET_CONTENT, "image/*", "video/*", "*/*");
        content.addCategory(Intent.CATEGORY_OPENABLE);
        pm.addIntentFilterForActivity(pick, content);
        // addActivityIfNotPresent hands back the registered ActivityInfo. The label only takes
        // effect once written back with addOrUpdateActivity, and the chooser lists apps by this
        // label.
        ActivityInfo gallery = pm.addActivityIfNotPresent(pick);
        gallery.nonLocalizedLabel = "Gallery";
        pm.addOrUpdateActivity(gallery);
        // Android's chooser (Intent.createChooser)
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        Device.installActivity(new ComponentName("android", "com.android.internal.app.ChooserActivity"), choose);
        addActivity(pm, new ComponentName(GALLERY, GALLERY + ".filtershow.crop.CropActivity"), CROP, "image/*");
        addActivity(pm, new ComponentName(CAMERA, "com.android.camera.CaptureActivity"), MediaStore.ACTION_IMAGE_CAPTURE);
        // System UI's screen-capture prompt, which MediaProjectionManager's intent names
        pm.addActivityIfNotPresent(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent());
        // the package installer, which takes an APK to install
        addActivity(pm, new ComponentName(INSTALLER, INSTALLER + ".InstallStart"), Intent.ACTION_VIEW,
                "application/vnd.android.package-archive");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Apps check this state before they use external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the public folders (Pictures, Movies...) lie in the shared storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // the data partition and the shared storage lie on the disk that holds the app's kept state
        disk(Environment.getDataDirectory(), app.getFilesDir());
        disk(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory());
    }

    /**
     * The activity is added once, but each call adds another filter to it.
     */
    private static void addActivity(ShadowPackageManager pm, ComponentName component, String action, String... types) {
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter(action, types));
    }

    /** A filter of that action and data types, in the default category (as startActivity asks). */
    private static IntentFilter filter(String action, String... types) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A type without a slash throws here. The types are constants, so it is rethrown
            // unchecked.
            for (String type : types) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        return filter;
    }

    private static void disk(File mountPoint, File onHost) {
        // Created first because getTotalSpace, getFreeSpace and getUsableSpace return 0 for a path
        // that does not exist. The sizes are counted in whole blocks, rounded down.
        onHost.mkdirs();
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(mountPoint, (int) (onHost.getTotalSpace() / block),
                (int) (onHost.getFreeSpace() / block), (int) (onHost.getUsableSpace() / block));
    }

    /**
     * Returns false for commands this class does not handle, so the caller can pass them on.
     */
    static boolean handle(String cmd, String arg, Device device) throws Exception {
        switch (cmd) {
            case "result":
                result(device.current(), arg.trim());
                return true;
            default:
                return false;
        }
    }

    /** Requests the app started for a result and no one answered yet, oldest first. */
    private static final List<ShadowActivity.IntentForResult> waiting = new ArrayList<>();
    /** The wrapped intent of the chooser, sent to the app the user picked there; null while nothing is picked. */
    private static Intent picked;

    /**
     * Android's chooser over the app: it lists the activities that take the wrapped intent; the user
     * picks one (click LABEL), which gets the request, or backs out (the app's result: cancelled).
     */
    static void chooser(Activity activity, Intent chooser) {
        Intent wrapped = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        PackageManager pm = activity.getPackageManager();
        // MATCH_DEFAULT_ONLY matches the default category that every filter here carries.
        List<ResolveInfo> apps = pm.queryIntentActivities(wrapped, PackageManager.MATCH_DEFAULT_ONLY);
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = apps.get(i).loadLabel(pm);
        // Cleared so that a choice made for an earlier chooser is not taken by this one.
        picked = null;
        new AlertDialog.Builder(activity).setTitle(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)).setItems(labels, (dialog, which) -> {
            ActivityInfo app = apps.get(which).activityInfo;
            // A copy of the wrapped request made explicit, so result answers it as the chosen app
            // would.
            picked = new Intent(wrapped).setComponent(new ComponentName(app.packageName, app.name));
            System.out.println("chooser: " + labels[which] + " gets " + picked);
        }).setOnCancelListener(dialog -> {
            System.out.println("chooser: backed out");
            // Drained first so that the chooser's own request is in waiting and can be removed.
            // Otherwise a later result would answer it a second time.
            drain(activity);
            // filterEquals compares action, data, type, component and categories, not extras.
            waiting.removeIf(r -> r.intent.filterEquals(chooser));
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        }).show();
    }

    /** Takes the oldest waiting request of another app (the permission dialog's are DeviceSide's). */
    private static ShadowActivity.IntentForResult next(Activity activity) {
        drain(activity);
        for (ShadowActivity.IntentForResult r : waiting) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) {
                // Removing inside the loop is allowed only because the loop returns at once. Going
                // on iterating would throw ConcurrentModificationException.
                waiting.remove(r);
                return r;
            }
        }
        return null;
    }

    private static void drain(Activity activity) {
        // Empties the shadow's queue of started activities. A request that is not kept here is
        // gone from it.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            ComponentName component = r.intent.getComponent();
            if (component == null || !component.getPackageName().equals(activity.getPackageName())) waiting.add(r);
        }
    }

    /** Answers the oldest activity result the app waits for from another app. */
    public static void result(Activity activity, String arg) throws IOException {
        // At most two parts, so a FILE path that contains spaces stays whole.
        String[] args = arg.split("\\s+", 2);
        if (!args[0].equals("ok") && !args[0].equals("cancel")) {
            throw new IllegalArgumentException("usage: result ok [FILE] | result cancel");
        }
        ShadowActivity.IntentForResult pending = next(activity);
        if (pending == null) throw new IllegalStateException("the app waits for no result");
        Intent request = pending.intent;
        // the system's chooser hands the wrapped request to the app the user chooses
        Intent asked = request;
        if (Intent.ACTION_CHOOSER.equals(request.getAction())) {
            if (picked == null) {
                // Put back at the front, so the order of waiting requests is kept.
                waiting.add(0, pending);
                throw new IllegalStateException("the chooser waits: click an app, or back");
            }
            asked = picked;
            // A choice answers one request only.
            picked = null;
        }
        int code = Activity.RESULT_CANCELED;
        Intent data = null;
        if (args[0].equals("ok")) {
            code = Activity.RESULT_OK;
            try {
                data = answer(activity, asked, args.length > 1 ? new File(args[1]) : null);
            } catch (IOException | RuntimeException e) {
                // refused (e.g. no such file): the request, and the chooser's choice, wait for the next result
                waiting.add(0, pending);
                // asked differs from request only when the chooser supplied it.
                if (asked != request) picked = asked;
                throw e;
            }
        }
        // Requests without an action, such as a component-only intent, are named by their
        // component.
        System.out.println("result " + (asked.getAction() != null ? asked.getAction() : asked.getComponent().flattenToShortString())
                + " -> " + (code == Activity.RESULT_OK ? "ok" : "cancel") + (data != null && data.getData() != null ? " " + data.getData() : ""));
        // The result goes to the request the app started, which is the chooser's when one was
        // used.
        shadowOf(activity).receiveResult(request, code, data);
    }

    /**
     * Returns the result's data, or null when the camera wrote the photo where the app asked.
     */
    private static Intent answer(Context context, Intent asked, File file) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        if (Intent.ACTION_PICK.equals(asked.getAction()) || Intent.ACTION_GET_CONTENT.equals(asked.getAction())) {
            // the gallery: the user picks that file from the album
            return new Intent().setData(MediaStoreProvider.add(context, existing(file)));
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            // the camera: the photo shows that file's image, saved as JPEG where the app asked
            Bitmap photo = BitmapFactory.decodeFile(existing(file).getPath());
            if (photo == null) throw new IllegalArgumentException("not an image: " + file);
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // A thumbnail 160 wide that keeps the aspect ratio, with integer division. For
            // example, 4000×3000 gives 160×120.
            if (output == null) return new Intent().putExtra("data", Bitmap.createScaledBitmap(photo, 160, 160 * photo.getHeight() / photo.getWidth(), true));
            writeJpeg(resolver, output, photo);
            // The result is still OK, with no data.
            return null;
        }
        if (CROP.equals(asked.getAction())) {
            // the gallery's crop: the centre square of the image, at the size asked
            Bitmap source;
            try (InputStream in = resolver.openInputStream(asked.getData())) {
                source = BitmapFactory.decodeStream(in);
            }
            int side = Math.min(source.getWidth(), source.getHeight());
            // The centre square. For example, 400×300 gives a side of 300 at offset (50, 0).
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Without outputX and outputY, the square is kept at its own size.
            writeJpeg(resolver, output, Bitmap.createScaledBitmap(square, asked.getIntExtra("outputX", side), asked.getIntExtra("outputY", side), true));
            return new Intent().setData(output);
        }
        if (asked.getComponent() != null && SYSTEM_UI.equals(asked.getComponent().getPackageName())) {
            // System UI's screen-capture prompt: the user allows the capture; the token starts it
            Bundle extras = new Bundle();
            extras.putBinder(PROJECTION, new ScreenCapture());
            return new Intent().putExtras(extras);
        }
        // result catches this and puts the request back.
        throw new IllegalArgumentException("no app on this device answers " + asked);
    }

    private static File existing(File file) throws FileNotFoundException {
        // With no FILE given, file is null and this reports the usage.
        if (file == null || !file.isFile()) throw new FileNotFoundException("usage: result ok FILE (no file " + file + ")");
        return file;
    }

    private static void writeJpeg(ContentResolver resolver, Uri output, Bitmap image) throws IOException {
        try (OutputStream out = resolver.openOutputStream(output)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The projection System UI hands out once the user allows a screen capture. */
    private static final class ScreenCapture extends IMediaProjection.Stub {
        @Override public void start(IMediaProjectionCallback callback) {}
        @Override public void stop() {}
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) {}
        @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        @Override public void setTaskId(int taskId) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }

    /**
     * The media store (content://media/external/{images,video}/media[/ID]): a table of the
     * album's files in the shared storage's Pictures and Movies folders, kept with them.
     */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * Only these keys are taken from callers. _id and media_type are set by the provider
         * alone, so a row cannot change collection.
         */
        private static final List<String> COLUMNS = Arrays.asList("_data", "_display_name", "mime_type", "title",
                "description", "is_pending", "date_added", "date_modified");
        private SQLiteDatabase db;

        /** Adds a copy of the file to the album; returns its content URI. */
        static Uri add(Context context, File file) throws IOException {
            String name = file.getName();
            // Everything after the last dot, lowercased. A name without a dot yields the whole
            // name.
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            boolean video = Arrays.asList("mp4", "3gp", "mkv", "webm").contains(ext);
            ContentValues values = new ContentValues();
            values.put("_display_name", name);
            // For example, "jpg" gives image/jpeg and "png" gives image/png.
            values.put("mime_type", (video ? "video/" : "image/") + (ext.equals("jpg") ? "jpeg" : ext));
            Uri uri = context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // This goes through openFile, so the bytes land in the file the row's _data names.
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                Files.copy(file.toPath(), out);
            }
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        private synchronized SQLiteDatabase db() {
            if (db == null) {
                // Kept in shared storage beside the files it lists, so the album and its table
                // persist together.
                File file = new File(Environment.getExternalStorageDirectory(), ".media/external.db");
                file.getParentFile().mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY, media_type TEXT, _data TEXT,"
                        + " _display_name TEXT, mime_type TEXT, title TEXT, description TEXT, is_pending INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER)");
            }
            return db;
        }

        /** images or video */
        private static String collection(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        private static boolean isItem(Uri uri) {
            // Four segments or more means the URI ends in an ID.
            return uri.getPathSegments().size() > 3;
        }

        private static ContentValues known(ContentValues values) {
            // Works on a copy so the caller's values are untouched. Keys are iterated from a
            // separate list because removing while iterating keySet would throw.
            ContentValues row = new ContentValues(values);
            for (String key : new ArrayList<>(row.keySet())) {
                if (!COLUMNS.contains(key)) row.remove(key);
            }
            return row;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = known(values);
            String mime = row.containsKey("mime_type") ? row.getAsString("mime_type") : "image/jpeg";
            // For example, video/mp4 gives ".mp4", and a missing type gives image/jpeg and ".jpg".
            String ext = mime.equals("image/jpeg") ? ".jpg" : "." + mime.substring(mime.indexOf('/') + 1);
            String name = row.containsKey("_display_name") ? row.getAsString("_display_name") : "media";
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            // An extension in the display name wins over the one derived from the type.
            ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ext;
            File dir = Environment.getExternalStoragePublicDirectory(
                    collection(uri).equals("video") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
            File file = new File(dir, base + ext);
            // Existing files are never overwritten. If cat.jpg exists, the next is "cat (1).jpg",
            // then "cat (2).jpg".
            for (int i = 1; file.exists(); i++) file = new File(dir, base + " (" + i + ")" + ext);
            // The row records the name actually used.
            row.put("_display_name", file.getName());
            row.put("_data", file.getPath());
            row.put("media_type", collection(uri));
            // SQLiteDatabase.insert returns -1 on failure, which then ends the URI.
            return ContentUris.withAppendedId(uri, db().insert("files", null, row));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> args = new ArrayList<>();
            args.add(collection(uri));
            // Each query is scoped to its collection, and an item URI also to its ID.
            String where = "media_type = ?";
            if (isItem(uri)) {
                where += " AND _id = ?";
                args.add(String.valueOf(ContentUris.parseId(uri)));
            }
            if (selection != null) {
                where += " AND (" + selection + ")";
                if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
            }
            return db().query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // A collection URI gets a directory type. An item URI gets its stored type, or null
            // when no row matches.
            if (!isItem(uri)) return "vnd.android.cursor.dir/" + (collection(uri).equals("video") ? "video" : "image");
            try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Matches by ID only; the selection is ignored.
            return db().update("files", known(values), "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The file is removed before the row, while its path can still be looked up.
            File file = path(uri);
            if (file != null) file.delete();
            return db().delete("files", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
        }

        private File path(Uri uri) {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                return c.moveToFirst() ? new File(c.getString(0)) : null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only an item URI with a row has a file.
            File file = isItem(uri) ? path(uri) : null;
            if (file == null) throw new FileNotFoundException("no media " + uri);
            // Pictures or Movies may not exist yet on the first write.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
