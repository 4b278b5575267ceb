/*
 * Answers a WebView file-chooser request with an image from the camera or the gallery. A show
 * method stores the WebView's single- or multi-file callback, and a dialog then offers camera,
 * album or cancel. Each path either starts an activity for result or, when a permission is missing
 * or the user cancels, answers null at once. registerActivityListener must run first, because it
 * sets the React context every other method uses. It also listens for results with request codes
 * 30001 and 30002 and passes the chosen Uri to whichever callback is stored.
 */
package com.obdetro.react.views.hywebview.chooser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.dialog.PhotoPickDialog;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;

public class ImageChooserHelper {

    private static final String LOG_TAG = "ImageChooserHelper";
    /**
     * Set by showMultiChooser; answered with a Uri array or null, then cleared, by deliverResult.
     */
    private ValueCallback<Uri[]> multiFileCallback;
    /**
     * Set by showSingleChooser and answered with one Uri or null; only the activity-result path
     * clears it.
     */
    private ValueCallback<Uri> singleFileCallback;
    private ReactApplicationContext reactContext;
    /**
     * Where the camera is told to write its photo; read back on a 30001 result in place of the
     * intent's data.
     */
    private Uri cameraImageUri;

    public void showSingleChooser(ValueCallback filePathCallback) {
        this.singleFileCallback = filePathCallback;
        this.showSourceDialog(reactContext);
    }

    public void showMultiChooser(ValueCallback<Uri[]> filePathCallbacks) {
        this.multiFileCallback = filePathCallbacks;
        this.showSourceDialog(reactContext);
    }

    private void openGallery(final ReactApplicationContext context) {
        // On Android 6.0 and later, a missing storage permission ends the attempt: a toast is
        // shown and both possible callbacks get null, so the chooser is not left waiting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context.getCurrentActivity(), Manifest.permission
                    .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.show(Toast.makeText(context.getCurrentActivity(), "请打开应用的相册权限", Toast.LENGTH_LONG));
                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(null);
                }
                deliverResult((Uri[]) null);
                return;
            }
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try {
            // 30002: request code of the gallery picker
            context.getCurrentActivity().startActivityForResult(Intent.createChooser(i, "Image Chooser"),
                    30002);
        } catch (Exception ex) {
            // If the activity cannot start, the failure is only logged and no callback is
            // answered.
            LogManager.logKeyValue(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * The camera and album listeners close the dialog after starting their path; cancel answers
     * null to the stored callbacks before closing.
     */
    private void showSourceDialog(final ReactApplicationContext reactContext) {
        Dialog dialog = new PhotoPickDialog(reactContext.getCurrentActivity(), new PhotoPickDialog.OnCameraListener() {
            @Override
            public void onCamera(PhotoPickDialog dialog) {
                launchCamera(reactContext);
                dialog.dismiss();
            }
        }, new PhotoPickDialog.OnAlbumListener() {
            @Override
            public void onAlbum(PhotoPickDialog dialog) {
                openGallery(reactContext);
                dialog.dismiss();
            }
        }, new PhotoPickDialog.OnCancelListener() {
            @Override
            public void onCancel(PhotoPickDialog dialog) {
                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(null);
                }

                deliverResult((Uri[]) null);
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The permission check covers both camera and storage, since the photo is written to external
     * storage.
     */
    public void launchCamera(final ReactApplicationContext context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context.getCurrentActivity(), Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context
                    .getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ToastUtil.show(Toast.makeText(context.getCurrentActivity(), "请打开应用的拍照权限", Toast.LENGTH_LONG));
                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(null);
                }
                deliverResult((Uri[]) null);
                return;
            }
        }
        File imageFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    imageFile);
        } else {
            cameraImageUri = Uri.fromFile(imageFile);
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        try {
            // 30001: request code of the camera capture
            context.getCurrentActivity().startActivityForResult(cameraIntent, 30001);
        } catch (Exception ex) {
            LogManager.logKeyValue(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Must be called before either show method, because it stores the context they use. The
     * listener ignores other request codes, and ignores results when no callback is waiting.
     */
    public void registerActivityListener(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                if (requestCode == 30002 || requestCode == 30001) {
                    if (singleFileCallback == null && multiFileCallback == null) {
                        return;
                    }
                    // Cancellation, or a missing gallery intent, yields null for the single-file callback.
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    // A camera result carries the photo in cameraImageUri rather than in the
                    // intent, so that Uri replaces the null or data Uri.
                    if (requestCode == 30001 && resultCode == Activity.RESULT_OK) {
                        result = cameraImageUri;
                    }
                    // The multi-file callback takes priority; when both are set, only it is
                    // answered here.
                    if (multiFileCallback != null) {
                        handleActivityResult(requestCode, resultCode, intent);
                    } else if (singleFileCallback != null) {
                        singleFileCallback.onReceiveValue(result);
                        singleFileCallback = null;
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });
    }

    /**
     * Builds the array for the multi-file callback, which stays null unless the result is OK. A
     * gallery result fills it from the clip items, but a data string, if present, replaces that
     * list with one Uri. For example, three clip items and no data string give three Uris. A
     * camera result gives a one-element array holding cameraImageUri.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 30002) {
                if (data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }

                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            if (requestCode == 30001) {
                results = new Uri[]{cameraImageUri};
            }
        }
        deliverResult(results);
    }

    /**
     * Only the multi-file callback is answered here; it is then cleared so it fires once.
     */
    private void deliverResult(Uri[] results) {
        if (multiFileCallback != null) {
            multiFileCallback.onReceiveValue(results);
            multiFileCallback = null;
        }
    }

}
