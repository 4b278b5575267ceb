/*
 * Exposes photo and screenshot features to JavaScript under the module name "RNXImageManager":
 * picking a gallery image, taking a camera photo, each with an optional square crop, and capturing
 * the activity, a scroll view, any view or a web view. The picker and camera entry points check
 * runtime permissions on API 23 and above, and missing ones are requested through the host
 * PermissionAwareActivity. A stored callback resumes the flow when onRequestPermissionsResult
 * arrives. Each external activity gets a fresh id, a one-shot ActivityEventListener matching that
 * id and a startActivityForResult posted to the main handler. The listener then removes itself and
 * settles the promise, with an empty string when the user cancels. Screenshot methods hand the
 * promise to a ScreenShotCallback passed to ScreenShotHelper.
 */
package com.obdetro.react.modules.photo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.rn30.csslayout.CSSNode;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.utils.screenshot.SavePositionConverter;
import com.obdetro.react.utils.screenshot.ScreenShotCallback;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.CyclicIdGenerator;
import com.evsafen.sdk.utils.ScreenShotHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PhotoModule extends ReactContextBaseJavaModule implements PermissionListener {
    private static final String TAG = "PhotoModule";

    /**
     * Error codes are the first argument of promise.reject so JavaScript can tell failures apart;
     * the screenshot methods also use the inline codes "108" (view not found) and "113" (view of
     * the wrong type).
     */
    private static final String ERROR_DEVICE_NOT_AVAILABLE = "100"; // 设备不可用
    private static final String ERROR_NO_CAMERA_PERMISSION = "101"; // 没有相机权限
    private static final String ERROR_NO_PHOTO_LIBRARY_PERMISSION = "102"; // 没有相册权限
    private static final String ERROR_SAVE_IMAGE_ERROR = "103"; // 保存图片出错
    private static final String ERROR_NO_EXTERNAL_STORAGE_PERMISSION = "104"; // 没有外部存储权限
    private static final String ERROR_INVALID_ACTIVITY = "105"; // 无法启动activity
    private static final String ERROR_NO_MATCHED_ACTIVITY = "106"; // 没有匹配的activity

    /**
     * Caps how many names createNewFile tries: with 5 the candidates are base.jpg, base1.jpg,
     * base2.jpg, base3.jpg and base4.jpg, and the fifth is used even if it already exists.
     */
    private static final int MAX_CREATE_TIMES = 5;

    /**
     * Request code for the next permission request; it is incremented after each request so
     * pending callbacks never share a key.
     */
    private int mPermissionRequestCode;
    /**
     * Maps a permission request code to the callback waiting for its result; entries are removed
     * once invoked.
     */
    private SparseArray<Callback> mPermissionCallbacks;


    public PhotoModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mPermissionRequestCode = 0;
        mPermissionCallbacks = new SparseArray<>();
    }

    @Override
    public String getName() {
        return "RNXImageManager";
    }

    /**
     * Builds an empty .jpg in the public Pictures directory under a random UUID name and returns
     * it; on IOException the error is only logged and the last File built is returned whether or
     * not it was created on disk.
     */
    private File createNewFile() {
        File file = null;
        try {
            File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The result of mkdirs is not checked, since it also reports false when the directory
            // already exists.
            fileDir.mkdirs();
            String baseName = UUID.randomUUID().toString();
            for (int i = 0; ; i++) {
                String fileName = null;
                // The first candidate has no numeric suffix; later ones put the loop index before
                // the extension, e.g. base + 2 gives base2.jpg.
                if (i == 0) {
                    fileName = baseName + ".jpg";
                } else {
                    fileName = baseName + i + ".jpg";
                }
                file = new File(fileDir, fileName);
                // 文件已存在，创建一个新的.
                if (!file.exists() || i + 1 >= MAX_CREATE_TIMES) {
                    file.createNewFile();
                    break;
                }
            }
        } catch (IOException e) {
            LogManager.logError(TAG, "create new file exception", e);
        }

        return file;
    }

    private void cropImageFile(final Activity activity, final Uri resourceImageUri,
            final Promise promise) {
        final File imageFile = createNewFile();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(resourceImageUri, "image/*");
        intent.putExtra("crop", "true");
        if (Build.MANUFACTURER.contains("HUAWEI")) {
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
        } else {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        // Output is requested at a fixed 200 by 200 pixels, with scale enabled so smaller
        // selections are scaled up.
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("circleCrop", false);

        Uri cropedImageUri = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            cropedImageUri = FileProvider
                    .getUriForFile(getReactApplicationContext(), activity.getPackageName() + ".provider",
                            imageFile);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Grants read and write on both the source and output URIs to each package that can
            // handle the crop intent, because the crop app also writes to the output URI, which
            // travels as an extra rather than as the intent data.
            List<ResolveInfo>
                    resInfoList =
                    activity.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (resInfoList != null) {
                for (ResolveInfo resolveInfo : resInfoList) {
                    if (resolveInfo != null && resolveInfo.activityInfo != null && !TextUtils
                            .isEmpty(resolveInfo.activityInfo.packageName)) {
                        // 没有外部存储权限会抛异常
                        try {
                            activity.grantUriPermission(resolveInfo.activityInfo.packageName,
                                    resourceImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.grantUriPermission(resolveInfo.activityInfo.packageName,
                                    cropedImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception e) {
                            // Any failure while granting rejects and returns before the listener
                            // is registered, so nothing is left waiting for a result.
                            promise.reject(ERROR_NO_EXTERNAL_STORAGE_PERMISSION, "没有外部存储权限");
                            LogManager.logKeyValue(TAG, e.toString());
                            return;
                        }
                    }
                }
            }
        } else {
            cropedImageUri = Uri.fromFile(imageFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropedImageUri);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);

        // Checked after all extras are set; without a matching activity the promise is rejected
        // rather than letting startActivityForResult throw.
        if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {
            promise.reject(ERROR_NO_MATCHED_ACTIVITY, "intent cannot be resolved");
            return;
        }

        // The id is compared against each activity result's request code so results from other
        // launches are ignored.
        final int requestCode = CyclicIdGenerator.nextId();
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int cause, int resultCode, Intent data) {
                if (cause == requestCode) {
                    // Removing itself on the first matching result keeps the listener one-shot, so
                    // the promise is settled once.
                    getReactApplicationContext().removeActivityEventListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = Uri.fromFile(imageFile);

                        // 通知系统扫描新图片
                        getReactApplicationContext().sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                        promise.resolve(uri.toString());
                    } else {
                        promise.resolve("");
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });

        // The listener is registered before the start is posted, so the result cannot arrive
        // before something is listening; the start is posted to the main thread because React
        // methods are not called on it.
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Both failures throw IllegalStateException, which selectPicture and takePhoto catch and turn
     * into an ERROR_INVALID_ACTIVITY rejection.
     */
    private PermissionAwareActivity getPermissionAwareActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException(
                    "Tried to use permissions API while not attached to an " + "Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException(
                    "Tried to use permissions API but the host Activity doesn't" + " implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }

    /**
     * Below API 23 permissions are granted at install time, so this reports true without asking
     * the context.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                getReactApplicationContext().checkSelfPermission(permission) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请尚未授予的权限，全部已授予时返回true，否则结果通过callback返回
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestPermissionsIfNeed(Callback callback, String... permissions)
            throws IllegalStateException {
        List<String>
                failedPermissions =
                new ArrayList<>();
        // Null entries are skipped, which lets a caller pass null for a permission it does not
        // need in this case.
        for (String permission : permissions) {
            if (permission != null && getReactApplicationContext().checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                failedPermissions.add(permission);
            }
        }

        if (failedPermissions.isEmpty()) {
            return true;
        }

        // Fetching the activity before storing the callback means a throw here leaves no orphaned
        // callback in mPermissionCallbacks.
        PermissionAwareActivity permissionAwareActivity = getPermissionAwareActivity();
        // The callback is stored under the current code and the counter advances only after the
        // request is issued, e.g. the first request uses 0 and the next uses 1.
        mPermissionCallbacks.put(mPermissionRequestCode, callback);
        permissionAwareActivity.requestPermissions(
                failedPermissions.toArray(new String[failedPermissions.size()]),
                mPermissionRequestCode, this);
        mPermissionRequestCode++;
        return false;
    }

    /**
     * Opens the gallery picker; on RESULT_OK it either crops the picked image or resolves with the
     * picked content URI as a string, and on any other result resolves with "".
     */
    private void selectPictureReal(final boolean cropImage, final Promise promise) {
        final Activity activity = getCurrentActivity();
        if(activity == null) {
            promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {
            promise.reject(ERROR_NO_MATCHED_ACTIVITY, "no matched activity");
            return;
        }

        final int requestCode = CyclicIdGenerator.nextId();
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity resultActivity, int cause, int resultCode, Intent data) {
                if (cause == requestCode) {
                    getReactApplicationContext().removeActivityEventListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        if (cropImage) {
                            // The crop is started on the activity captured at launch, not the one
                            // handed to onActivityResult.
                            cropImageFile(activity, data.getData(), promise);
                        } else {
                            promise.resolve(data.getData().toString());
                        }
                    } else {
                        promise.resolve("");
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });

        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    @ReactMethod
    public void selectPicture(final boolean cropImage, final Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // 6.0以下
                selectPictureReal(cropImage, promise);
            } else {
                if (requestPermissionsIfNeed(new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        // Only the storage permissions still missing were requested, so every result
                        // must be granted.
                        int[] grantResults = (int[]) args[1];

                        // 外部存储
                        if (PackageManager.PERMISSION_GRANTED == grantResults[0]
                                && (grantResults.length < 2
                                        || PackageManager.PERMISSION_GRANTED == grantResults[1])) {
                            selectPictureReal(cropImage, promise);
                        } else {
                            promise.reject(ERROR_NO_EXTERNAL_STORAGE_PERMISSION, "没有外部存储权限");
                        }
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE,
                        cropImage ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null)) {
                    // A true result means no permission was missing, so no callback will fire and
                    // the picker must be opened here.
                    selectPictureReal(cropImage, promise);
                }
            }
        } catch (IllegalStateException e){
            LogManager.logError(TAG, "invalid activity", e);
            promise.reject(ERROR_INVALID_ACTIVITY, "invalid activity");
        }
    }

    private void takePhotoReal(final boolean cropImage, final Promise promise) {
        final Activity activity = getCurrentActivity();
        if(activity == null) {
            promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
            return;
        }
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


        final File imageFile = createNewFile();

        final Uri imageUri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            imageUri = FileProvider
                    .getUriForFile(getReactApplicationContext(), activity.getPackageName() + ".provider",
                            imageFile);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {
            promise.reject(ERROR_NO_MATCHED_ACTIVITY, "intent cannot be resolved");
            return;
        }

        final int requestCode = CyclicIdGenerator.nextId();
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity resultActivity, int cause, int resultCode, Intent data) {
                if (cause == requestCode) {
                    getReactApplicationContext().removeActivityEventListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        if (cropImage) {
                            // On API 24 and above imageUri is a content URI, which cropImageFile
                            // grants to the crop handlers along with its own output URI.
                            cropImageFile(activity, imageUri, promise);
                        } else {
                            Uri uri = Uri.fromFile(imageFile);
                            // 通知系统扫描新图片
                            getReactApplicationContext().sendBroadcast(
                                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                            promise.resolve(uri.toString());
                        }
                    } else {
                        promise.resolve("");
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });


        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    @ReactMethod
    public void takePhoto(final boolean cropImage, final Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                takePhotoReal(cropImage, promise);
            } else {
                if (requestPermissionsIfNeed(new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        String[] permissions = (String[]) args[0];
                        int[] grantResults = (int[]) args[1];

                        // Permissions are matched by name because only the missing ones were
                        // requested, so positions vary: if only storage was missing the arrays
                        // hold just WRITE_EXTERNAL_STORAGE at index 0. The first denial found, in
                        // array order, decides which error is sent.
                        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                            if (android.Manifest.permission.CAMERA.equals(permissions[i])) {
                                // 相机权限
                                if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                                    promise
                                            .reject(ERROR_NO_CAMERA_PERMISSION, "没有相机权限");
                                    return;
                                }
                            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                                // 外部存储
                                if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                                    promise.reject(ERROR_NO_EXTERNAL_STORAGE_PERMISSION,
                                            "没有外部存储权限");
                                    return;
                                }
                            }
                        }

                        // Reached only when neither listed permission was denied.
                        takePhotoReal(cropImage, promise);
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    takePhotoReal(cropImage, promise);
                }
            }
        } catch (IllegalStateException e) {
            LogManager.logError(TAG, "invalid activity", e);
            promise.reject(ERROR_INVALID_ACTIVITY, "invalid activity");
        }
    }



    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Looks up the callback stored by requestPermissionsIfNeed and passes permissions and
        // grantResults as args[0] and args[1], the order the callbacks read them in; the entry is
        // then removed.
        mPermissionCallbacks.get(requestCode).invoke(permissions, grantResults);
        mPermissionCallbacks.remove(requestCode);

        // Returning true tells React Native the listener can be dropped, which happens only once
        // no request is still pending.
        return mPermissionCallbacks.size() == 0;
    }

    @ReactMethod
    public void screenshot(final int savePosition, final Promise promise){
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(getCurrentActivity() != null) {
                    ScreenShotCallback callback = new ScreenShotCallback(promise);
                    ScreenShotHelper.captureActivity(getCurrentActivity(), SavePositionConverter.toSavePosition(savePosition), null, callback);
                } else {
                    promise.reject(ERROR_INVALID_ACTIVITY,
                            "current activity is null");
                }
            }
        });
    }

    @ReactMethod
    public void scrollViewScreenshot(final int tag, final boolean fullScroll,
            final int savePosition, final Promise promise){
        if(getReactApplicationContext().getCurrentActivity() == null) {
            promise
                    .reject(ERROR_INVALID_ACTIVITY,
                            "current activity is null");
            return;
        }

        UIHelper.resolveViewAsync(getReactApplicationContext(), tag,
                new UIHelper.ViewCallback() {
                    @Override
                    public void onViewReady(View view) {

                        if (view instanceof ScrollView) {
                            ScreenShotHelper
                                    .captureScrollView((ScrollView) view, fullScroll,
                                            SavePositionConverter
                                                    .toSavePosition(savePosition), null,
                                            new ScreenShotCallback(promise));
                        } else {
                            promise.reject(
                                    "113",
                                    String.format("view with tag:%s is not scrollview",
                                            tag));
                        }
                    }

                    @Override
                    public void onViewError(IllegalViewOperationException e) {
                        promise.reject("108",
                                String.format("cant find view with tag:%s", tag));
                    }
                });

    }

    @ReactMethod
    public void viewScreenshot(final int tag, final int savePosition, final Promise promise){
        if(getCurrentActivity() == null) {
            promise
                    .reject(ERROR_INVALID_ACTIVITY, "current activity is null");
            return;
        }

        UIHelper.resolveViewAsync(getReactApplicationContext(), tag,
                new UIHelper.ViewCallback() {
                    @Override
                    public void onViewReady(View view) {
                        ScreenShotCallback callback = new ScreenShotCallback(promise);
                        ScreenShotHelper.captureView(view, null,
                                SavePositionConverter.toSavePosition(savePosition), null, callback);
                    }

                    @Override
                    public void onViewError(IllegalViewOperationException e) {
                        // 找不到view时，按布局区域从activity的根视图截屏
                        View activityWindow =
                                getReactApplicationContext().getCurrentActivity().getWindow()
                                        .getDecorView();

                        RectF rect;
                        // Projects on the RN30 runtime keep layout in the legacy CSSNode tree,
                        // while others use ReactShadowNode; both paths reject with "108" when no
                        // node exists for the tag.
                        if (RNVersion.getVersion(getReactApplicationContext().getProjectId()) == RNVersion.Version.RN30) {
                            // old version
                            CSSNode
                                    shadowNode =
                                    UIHelper
                                            .getLegacyShadowNode(
                                                    getReactApplicationContext(),
                                                    tag);
                            if(shadowNode == null) {
                                promise.reject("108",
                                        String.format("cant find view with tag:%s", tag));
                                return;
                            }

                            // The RectF arguments are left, top, right and bottom, so the size is
                            // added to the position.
                            rect =
                                    new RectF(shadowNode.getLayoutX(), shadowNode.getLayoutY(),
                                            shadowNode.getLayoutX() + shadowNode.getLayoutWidth(),
                                            shadowNode.getLayoutY() + shadowNode.getLayoutHeight());
                        } else {
                            ReactShadowNode
                                    shadowNode =
                                    UIHelper.getShadowNode(
                                            getReactApplicationContext(),
                                            tag);
                            if(shadowNode == null) {
                                promise.reject("108",
                                        String.format("cant find view with tag:%s", tag));
                                return;
                            }
                            // For example, a node laid out at x 10 and y 20 with width 100 and
                            // height 50 gives RectF(10, 20, 110, 70).
                            rect =
                                    new RectF(shadowNode.getLayoutX(), shadowNode.getLayoutY(),
                                            shadowNode.getLayoutX() + shadowNode.getLayoutWidth(),
                                            shadowNode.getLayoutY() + shadowNode.getLayoutHeight());
                        }

                        ScreenShotCallback callback = new ScreenShotCallback(promise);
                        ScreenShotHelper.captureView(activityWindow, rect,
                                SavePositionConverter.toSavePosition(savePosition), null, callback);
                    }
                });
    }

    @ReactMethod
    public void webViewScreenshot(final int tag, final boolean withContent, final int savePosition,
            final Promise promise){
        if(getCurrentActivity() == null) {
            promise.reject(ERROR_INVALID_ACTIVITY,"current activity is null");
            return;
        }

        String patentClassName;
        int webViewId;
        try {
            if (RNVersion.getVersion(getReactApplicationContext().getProjectId()) == RNVersion.Version.RN30) {
                com.facebook.rn30.react.uimanager.ReactShadowNode parentNode =
                        UIHelper
                                .getLegacyShadowNode(getReactApplicationContext(),
                                        tag);

                com.facebook.rn30.react.uimanager.ReactShadowNode
                        webViewNode =
                        parentNode.getChildAt(0);
                webViewId = webViewNode.getReactTag();
                patentClassName = webViewNode.getViewClass();
            } else {
                ReactShadowNode parentNode =
                        UIHelper.getShadowNode(getReactApplicationContext(), tag);

                ReactShadowNode webViewNode = parentNode.getChildAt(0);
                webViewId = webViewNode.getReactTag();
                patentClassName = webViewNode.getViewClass();
            }
        } catch (Exception e) {
            promise.reject("108",
                    String.format("cant find webview parentNode with tag:%s", tag));
            return;
        }

        // Only these two view class names are accepted; anything else rejects with "113" before
        // any native view is resolved.
        if ("RCTWebView".equals(patentClassName) || "RNXWebView".equals(patentClassName)) {
            // pass
        } else {
            promise.reject("113",
                    String.format("view with tag:%s is not webview", tag));
            return;
        }

        View v;
        //同步获取view
        try {
            // The child's tag is resolved, not the wrapper's, so the view found is the web view
            // itself.
            v = UIHelper.resolveView2(getReactApplicationContext(), webViewId);
        } catch (Exception e) {
            promise.reject("108",
                    String.format("view with tag:%s is not webview", tag));
            return;
        }

        // The cast depends on the class-name check above; withContent is passed through to the
        // helper unchanged.
        ScreenShotHelper.captureWebView((WebView) v, withContent, SavePositionConverter
                .toSavePosition(savePosition), null, new ScreenShotCallback(promise));
    }
}
